/*
 * Shows the details of one exhibitor firm. createContentView inflates the layout, stores the
 * inflater and calls bindExhibitor, which resolves the firm from the fragment's uri and binds most
 * view fields. doPreload only reads database results into list fields, and loadData turns those
 * fields into views, so loadData relies on doPreload having filled themes first. Collapsible lists
 * report their expansion through toggle listeners into fields that are saved and restored with the
 * Bundle. onClick picks an action by comparing the clicked view with the bound buttons,
 * onCreateDialog builds the merchandise chooser, and pressCursor is opened in loadData and closed
 * in onDestroyView.
 */
package de.teldatix.android.eyeguidecf.exhibitor.details;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.database.DatabaseManager;
import de.teldatix.android.eyeguidecf.data.model.BrandItem;
import de.teldatix.android.eyeguidecf.data.model.Category;
import de.teldatix.android.eyeguidecf.data.model.Company2;
import de.teldatix.android.eyeguidecf.data.model.Person;
import de.teldatix.android.eyeguidecf.guide2015.manager.ErrorListener;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.guide2015.data.model.EntityLoader;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.RelatedExhibitorQuery;
import de.teldatix.android.eyeguidecf.guide2015.jobs.Job;
import de.teldatix.android.eyeguidecf.guide2015.license.License;
import de.teldatix.android.eyeguidecf.guide2015.license.ThemeLicenseRepository;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.CompanyProductQuery;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.lecture.PrivateTalk;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.Vehicle;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.VehicleFilterQuery;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.sorting.TitleComparator;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.ImageViewHolder;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.ProductHolder;
import de.teldatix.android.eyeguidecf.exhibitor.dialog.AppointmentRequestDialogFragment;
import de.teldatix.android.eyeguidecf.util.AppUtils;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.DetailViewItem;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;
import de.teldatix.android.eyeguidecf.util.IntentFactory;
import de.teldatix.android.eyeguidecf.util.Permissions;
import de.teldatix.android.eyeguidecf.util.UriFragmentRouter;
import de.teldatix.android.eyeguidecf.views.AutoCollapseLinearLayout;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;
import de.teldatix.android.eyeguidecf.views.handlers.ImageItemClickListener;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Detail screen for one exhibitor (Company2). The exhibitor is resolved from uri in
 * createContentView, then doPreload fills lists and loadData builds the UI from them. Most
 * view fields are bound only when the exhibitor was found.
 */
public class ExhibitorDetailsFragment extends BaseCaptionFragment implements View.OnClickListener, ErrorListener {

    /**
     * Assigned in loadData through setLinkButton, like the email, address, phone, mobile and fax
     * buttons. onClick compares the clicked view against them with equals, so while they are still
     * null no click matches them.
     */
    private Button webButton;
    private Button emailButton;
    private Button addressButton;
    private Button phoneButton;
    private Button mobileButton;
    private Button parentButton;
    private Button matGroupButton;
    private Button pressButton;
    private Button faxButton;
    private Button appointmentButton;
    /**
     * Used only by bindCoExhibitors, which either wires it to the co-exhibitor list or hides it.
     */
    private Button linkedExhibitorsButton;
    /**
     * Receives one row per related exhibitor when the firm is a main exhibitor with flag 8.
     */
    private LinearLayout participatingContainer;
    private Button mainExhibitorButton;
    private Button cameraButton;
    private ImageView logoImage;
    private ImageView addContactIcon;
    /**
     * Opened in loadData when press infos are enabled, read in the press button branch of onClick,
     * and closed and cleared in onDestroyView.
     */
    private Cursor pressCursor;
    /**
     * Shows either a single theme title or the cross-reference text; it stays hidden unless
     * loadData makes it visible.
     */
    private TextView themeNameView;
    /**
     * Set on every doPreload run. loadData calls isEmpty and size on it without a null check, so
     * it must be loaded before loadData runs.
     */
    private List<Category> themes;
    /**
     * Filled in loadData by one of the two merchandise branches. Dialog 9 reads it by index, so
     * its order matches the dialog's item positions.
     */
    private List<Category> merchandiseItems;
    /**
     * Stays null when the app has no brands. loadData tests for null before building the brand
     * list.
     */
    private List<BrandItem> brands;
    /**
     * Updated by the brand list's toggle listener and written to the Bundle, so the list reopens
     * in the state the user left it.
     */
    private boolean brandsExpanded;
    /**
     * Each pair links a theme to its license. loadData groups consecutive pairs that share the
     * same License object under one header.
     */
    private List<Pair<Theme, License>> licenses;
    private boolean licensesExpanded;
    /**
     * Stays null unless the app has jobs enabled; loadData checks for null before using it.
     */
    private List<Job> jobs;
    private boolean jobsExpanded;
    /**
     * Null unless the app has persons; it is passed to addPersonList as it is.
     */
    private List<Person> persons;
    /**
     * Its GONE visibility is the guard loadInnovations checks, and loadData attaches every queued
     * section to it.
     */
    private LinearLayout productsContainer;
    /**
     * Its GONE visibility is the guard loadVehicles checks before querying vehicles.
     */
    private LinearLayout vehiclesContainer;
    /**
     * Null when the uri carries no id or no firm matches it. Every method that dereferences it
     * runs only after bindExhibitor found a firm.
     */
    private Company2 exhibitor = null;
    /**
     * addSection queues each built section here without attaching it. loadData later adds all of
     * them to productsContainer and clears the list.
     */
    private List<LinearLayout> sections = new ArrayList<>();
    /**
     * Stored in createContentView so later methods can inflate rows without an inflater argument.
     */
    private LayoutInflater inflater;
    /**
     * Bundle keys. The products key stores the whole expandedMap, while the other three store
     * single booleans.
     */
    private static String productsExpandedKey = "productsExpanded";
    private static String brandsExpandedKey = "brandsExpanded";
    private static String themesLicenseExpandedKey = "themesLicenseExpanded";
    private static String jobListExpandedKey = "jobListExpanded";
    /**
     * Maps a section title to whether that section is expanded. Sections with the same title share
     * one entry.
     */
    private HashMap<String, Boolean> expandedMap = new HashMap<>();

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reading the saved flags first means the expansion fields already hold their saved values
        // before any later setState call reads them.
        restoreState(savedInstanceState);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * A null bundle, as on first creation, leaves the defaults: every flag false and an empty map.
     * Each key is checked on its own, so a bundle missing some keys restores only the ones it has.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(productsExpandedKey)) {
                Serializable expanded = savedInstanceState.getSerializable(productsExpandedKey);
                // Only a HashMap replaces the map. Any other stored type leaves the empty default
                // in place.
                if (expanded != null && expanded instanceof HashMap) {
                    expandedMap = (HashMap) expanded;
                }
            }
            if (savedInstanceState.containsKey(brandsExpandedKey)) {
                brandsExpanded = savedInstanceState.getBoolean(brandsExpandedKey);
            }
            if (savedInstanceState.containsKey(themesLicenseExpandedKey)) {
                licensesExpanded = savedInstanceState.getBoolean(themesLicenseExpandedKey);
            }
            if (savedInstanceState.containsKey(jobListExpandedKey)) {
                jobsExpanded = savedInstanceState.getBoolean(jobListExpandedKey);
            }
        }
    }

    /**
     * Writes all four expansion values on every save. The map can go in as a Serializable because
     * HashMap implements it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(productsExpandedKey, expandedMap);
        outState.putBoolean(brandsExpandedKey, brandsExpanded);
        outState.putBoolean(themesLicenseExpandedKey, licensesExpanded);
        outState.putBoolean(jobListExpandedKey, jobsExpanded);
    }

    /**
     * Runs only the database work for loadData. Themes are always loaded, brands and persons only
     * when the app supports them, and the four load helpers apply their own feature checks. The
     * firm id comes from exhibitor, which must already be resolved.
     */
    @Override
    protected void doPreload() throws Exception {
        // Calls the base class version of loadData, not this class's override, before the queries
        // run.
        super.loadData();
        themes = DatabaseManager.INSTANCE.findActiveThemesByFirm(exhibitor.getId());
        if (EyeGuideCFApp.getInstance().hasBrands()) {
            brands = DatabaseManager.INSTANCE.findBrandsByFirm(exhibitor.getId());
        }
        if (EyeGuideCFApp.getInstance().hasPersons()) {
            persons = DatabaseManager.INSTANCE.findPersonsByFirm(exhibitor.getId());
        }
        loadLicenses();
        loadJobs();
        // Builds product sections here, ahead of loadData, but only queues them in sections. They
        // are attached to the screen later.
        loadInnovations();
        loadVehicles();
    }

    /**
     * Builds the screen from the preloaded fields in a fixed order: talks, categories, brands,
     * licenses, jobs, theme name, logo, buttons, merchandise, press, downloads, co-exhibitors,
     * profile, persons, queued sections, gallery, info HTML, link buttons and the camera and
     * address parts. It also runs a few extra queries of its own, such as merchandise and press
     * infos.
     */
    @Override
    protected void loadData() {
        if (EyeGuideCFApp.getInstance().hasTalks()) {
            LinearLayout talksContaier = ((LinearLayout) rootView.findViewById(R.id.exhibitor_details_talks_container));
            // The company's lectures come straight from EntityLoader here rather than from a
            // preloaded field.
            addSessionItems(talksContaier, EntityLoader.getCompanyLectures(exhibitor.getId()));
        }

        // Categories appear only when the config flag is set and at least one active theme was
        // found.
        if (EyeGuideCFApp.getInstance().getConfig().isTrue("categoryListEnabled") && !themes.isEmpty()) {
            addCategories(R.id.exhibitor_details_themes_container, R.id.details_themes, themes);
        }

        if (brands != null && !brands.isEmpty()) {
            final LinearLayout brandListContainer = ((LinearLayout) rootView.findViewById(R.id.exhibitor_details_brands_container));
            AutoCollapseLinearLayout collapsedBrandLayout = (AutoCollapseLinearLayout) brandListContainer.findViewById(R.id.brands);
            // The listener copies every toggle into brandsExpanded, which is how
            // onSaveInstanceState learns the user's choice.
            collapsedBrandLayout.setToggleListener(new AutoCollapseLinearLayout.ToggleListener() {
                @Override
                public void onToggled(boolean expanded) {
                    brandsExpanded = expanded;
                }
            });

            // This uses the same hidden-container guard as the license list below, so a repeated
            // call does not add the brand rows a second time.
            if (brandListContainer.getVisibility() != View.VISIBLE) {
                brandListContainer.setVisibility(View.VISIBLE);
                for (int i = 0; i < brands.size(); i++) {
                    final BrandItem brand = brands.get(i);
                    DetailViewItem detailViewItem = new DetailViewItem(inflater, brandListContainer, this.getResources());
                    detailViewItem.setTexts(new String[]{brand.getTitle()});
                    detailViewItem.setImageFile(StorageManager.INSTANCE.getBrandFile(brand.getLogo()));
                    final View view = detailViewItem.getView();
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A click on a brand row routes a brand URI built from the brand's id
                            // through the fragment callbacks.
                            Uri bookmarkUri = GuideUriBuilder.brandUri(brand.getId());
                            callbacks.handleUri(bookmarkUri);
                        }
                    });
                    collapsedBrandLayout.addToContent(view);
                }
            }
            // Runs after the rows are added, on each call, so the restored or last toggled state
            // is applied to the finished list.
            collapsedBrandLayout.setState(brandsExpanded);
        }

        if (licenses != null && !licenses.isEmpty()) {
            final LinearLayout licensesContainer = (LinearLayout) rootView.findViewById(R.id.exhibitor_details_licenses_container);
            AutoCollapseLinearLayout collapsedLicenseLayout = (AutoCollapseLinearLayout) licensesContainer.findViewById(R.id.licenses);
            collapsedLicenseLayout.setToggleListener(new AutoCollapseLinearLayout.ToggleListener() {
                @Override
                public void onToggled(boolean expanded) {
                    licensesExpanded = expanded;
                }
            });
            // The list is built only while the container is still hidden. A second loadData
            // call on the same view would otherwise add every item twice. Toggle listener and
            // state are still reapplied each time.
            if (licensesContainer.getVisibility() != View.VISIBLE) {
                licensesContainer.setVisibility(View.VISIBLE);
                // copy holds the license of the previous pair. The != test compares references, so
                // two distinct but equal License objects still start separate groups.
                License copy = null;
                int i = 0;
                while (i < licenses.size()) {
                    Pair<Theme, License> pair = licenses.get(i);
                    Theme theme = pair.first;
                    License license = pair.second;
                    // ++i moves the loop forward and also yields the boolean argument. With three
                    // pairs it is true, true and then false, so only the last pair gets false.
                    DetailViewItem detailViewItem = new DetailViewItem(inflater, licensesContainer, this.getResources(), ++i < licenses.size());
                    // Example: pairs (T1,L1), (T2,L1), (T3,L2) give the L1 header in the content,
                    // then bullets T1 and T2, then a separator, the pinned L2 header and bullet
                    // T3.
                    if (license != copy) {
                        if(copy != null) {
                            // A separator goes in only before a new license header, never before
                            // the first one.
                            collapsedLicenseLayout.addToContent(inflater.inflate(R.layout.detail_view_list_separator, licensesContainer, false));
                        }
                        detailViewItem.setTexts(new String[]{license.getName()});
                        detailViewItem.setImageFile(StorageManager.INSTANCE.getLicenseFile(license.getLogo()));
                        detailViewItem.setRightDrawable((Drawable)null);
                        final View licenseView = detailViewItem.getView();
                        // Only the first license header goes into the collapsible content. Later
                        // headers are pinned, and so are all the bullet lines.
                        if(copy != null) {
                            collapsedLicenseLayout.addPinnedView(licenseView);
                        }
                        else {
                            collapsedLicenseLayout.addToContent(licenseView);
                        }
                        // The item's own divider is hidden because group boundaries use the
                        // separate separator view.
                        licenseView.findViewById(R.id.detail_view_item_separator).setVisibility(View.GONE);

                        copy = license;
                    }
                    // Every pair adds one bullet line with its theme name, in black text, whether
                    // or not its license started a new group.
                    collapsedLicenseLayout.addPinnedView(createTextView(licensesContainer.getContext(), "\u2022 " + theme.getName(), Color.BLACK));
                }
            }
            collapsedLicenseLayout.setState(licensesExpanded);
        }

        // Follows the same pattern as the brands: the listener records jobsExpanded, the guard
        // builds rows once, and the state is reapplied.
        if (jobs != null && !jobs.isEmpty()) {
            final LinearLayout jobListContainer = (LinearLayout) rootView.findViewById(R.id.exhibitor_details_jobs_container);
            AutoCollapseLinearLayout collapsedJobListLayout = (AutoCollapseLinearLayout) jobListContainer.findViewById(R.id.jobs);
            collapsedJobListLayout.setToggleListener(new AutoCollapseLinearLayout.ToggleListener() {
                @Override
                public void onToggled(boolean expanded) {
                    jobsExpanded = expanded;
                }
            });
            if (jobListContainer.getVisibility() != View.VISIBLE) {
                jobListContainer.setVisibility(View.VISIBLE);
                for (int i = 0; i < jobs.size(); i++) {
                    final Job job = jobs.get(i);
                    DetailViewItem detailViewItem = new DetailViewItem(inflater, jobListContainer, this.getResources());
                    detailViewItem.setTexts(new String[]{job.getName()});
                    detailViewItem.setImageFile(StorageManager.INSTANCE.getJobFile(job.getLogo()));
                    final View view = detailViewItem.getView();
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A click on a job row opens the note URI for that job's id.
                            Uri noteUri = GuideUriBuilder.noteUri(job.getId());
                            callbacks.handleUri(noteUri);
                        }
                    });
                    collapsedJobListLayout.addToContent(view);
                }
            }
            collapsedJobListLayout.setState(jobsExpanded);
        }

        // With exactly one theme, its title is shown, unless it equals the exhibitor title, in
        // which case the parent theme's title is used if it can be found. A parent id of "-1"
        // means no parent firm and suppresses this.
        if (themes.size() == 1) {
            // Only a firm with a real parent, meaning the parent id is not "-1", shows the single
            // theme name.
            if (!exhibitor.getParentId().equals("-1")) {
                String themeTitle = themes.get(0).getTitle();
                if (themeTitle != null && themeTitle.equals(exhibitor.getTitle())) {
                    // The lookup uses the theme's parent id as a persistent id. A null result
                    // keeps the theme's own title.
                    Category mergedTheme = DatabaseManager.INSTANCE.findThemeByPersistentId(themes.get(0).getParentId());
                    if (mergedTheme != null)
                        themeTitle = mergedTheme.getTitle();
                }
                themeNameView.setVisibility(View.VISIBLE);
                themeNameView.setText(themeTitle);
            }
        }
        // This comes after the theme branch, so for a favourite the cross-reference text replaces
        // any theme title set above.
        if (exhibitor.isFavorite()) {
            themeNameView.setVisibility(View.VISIBLE);
            themeNameView.setText(R.string.exhibitor_details_cross_ref);
        }

        showLogo();

        // The title also acts as the favourite toggle. onClick matches it against favoriteButton,
        // which bindExhibitor sets to the same view.
        setFavoriteButtonLegacy(exhibitor.getTitle(), exhibitor, this);

        // The listener is always set, but the button only becomes visible when the firm has a main
        // exhibitor.
        parentButton.setOnClickListener(this);

        boolean hasMainExhibitor = exhibitor.hasMainExhibitor();
        if (hasMainExhibitor) {
            parentButton.setVisibility(View.VISIBLE);
            // The "see" text with the parent's title is set only for favourites. If the parent
            // firm is missing, the generic cross-reference string is used instead.
            if (exhibitor.isFavorite()) {
                Company2 parentFirm = DatabaseManager.INSTANCE.findFirm(exhibitor.getParentId());
                if (parentFirm != null) {
                    parentButton.setText(getString(R.string.cross_ref_see) + " " + parentFirm.getTitle());
                } else {
                    parentButton.setText(R.string.exhibitor_details_cross_ref);
                }
            }
        }

        showSegments();
        // When the merchandise list config flag is false, merchandise is offered through a button
        // that opens dialog 9. When it is true, the theme sections are built inline by the else
        // branch.
        if (!Boolean.valueOf(EyeGuideCFApp.getInstance().getConfig().isTrue("merchandiseListEnabled"))) {

            String exhibitorId = exhibitor.getId();
            // With a main exhibitor, merchandise items come from the parent firm rather than the
            // exhibitor itself.
            String merchandiseOwnerId = hasMainExhibitor ? exhibitor.getParentId() : exhibitorId;

            merchandiseItems = DatabaseManager.INSTANCE.findThemesByParentFirm(merchandiseOwnerId);
            // The button is shown and wired only when at least one item exists, so dialog 9 never
            // opens on an empty list.
            if (!merchandiseItems.isEmpty()) {
                matGroupButton.setVisibility(View.VISIBLE);
                matGroupButton.setOnClickListener(this);
            }

        } else if (!exhibitor.hasMainExhibitor() && merchandiseItems == null) {
            // The merchandiseItems == null check above means this inline build happens once per
            // fragment instance. A later loadData call skips it.
            merchandiseItems = DatabaseManager.INSTANCE.findThemesByParentFirm(exhibitor.getId());
            if (!merchandiseItems.isEmpty()) {
                // Each merchandise entry is mapped by root id to this exhibitor, so its stand
                // resolves to the current firm.
                Map<String, Company2> stands = new HashMap<>();
                for (Category merchandise : merchandiseItems) {
                    stands.put(merchandise.getRootId(), exhibitor);
                }

                // These stand themes are appended after the stands map is built, so they have no
                // entry in it.
                List<Category> standThemes = DatabaseManager.INSTANCE.findThemesByFirm(exhibitor);
                if (!standThemes.isEmpty()) {
                    merchandiseItems.addAll(standThemes);
                }
                addThemeSections(merchandiseItems, R.id.exhibitor_details_merchandise_groups_container, exhibitor, stands);
            } else {
                // With no themes found by parent firm, this falls back to the firm's own themes
                // and passes null for stands.
                merchandiseItems = DatabaseManager.INSTANCE.findThemesByFirm(exhibitor);
                addThemeSections(merchandiseItems, R.id.exhibitor_details_merchandise_groups_container, exhibitor, null);
            }
        }

        if (EyeGuideCFApp.getInstance().hasPressInfos()) {
            // The cursor stays open so the button handler can read it. A count of zero leaves the
            // button hidden.
            pressCursor = DatabaseManager.INSTANCE.findPressInfos(exhibitor.getId());
            if (pressCursor.getCount() > 0) {
                pressButton.setOnClickListener(this);
                pressButton.setVisibility(View.VISIBLE);
            }
        }

        bindDownloadButton();

        bindCoExhibitors();

        // The profile button shows only when there is info text. It opens an HTML view of that
        // text with the title and the searchText taken from the uri.
        if (!TextUtils.isEmpty(exhibitor.getInfo())) {
            Button profileButton = (Button) rootView.findViewById(R.id.exhibitor_details_profile);
            profileButton.setVisibility(View.VISIBLE);
            profileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = GuideUriBuilder.htmlSearchUri(exhibitor.getInfo(), exhibitor.getTitle(), searchText);
                    callbacks.handleUri(uri);
                }
            });
        }

        addPersonList(this.inflater, rootView, R.id.exhibitor_details_person_container, persons);

        // Moves every queued section into productsContainer and then clears the queue, so a
        // repeated call adds nothing twice. The container becomes visible only if at least one
        // section was queued.
        if (sections != null && !sections.isEmpty()) {
            for (LinearLayout section : sections) {
                productsContainer.addView(section);
            }
            sections.clear();
            productsContainer.setVisibility(View.VISIBLE);
        }

        gallery.setLongClickable(true);
        gallery.setOnItemClickListener(new ImageItemClickListener());
        // The gallery container follows the adapter count on every data change, so it hides again
        // once the last image is gone.
        gallery.setOnDataChangedListener(new EyeGuideCFGallery.OnDataChangedListener() {

            @Override
            public void onDataChanged() {
                if (gallery.getAdapter().getCount() > 0) {
                    galleryContainer.setVisibility(View.VISIBLE);
                } else {
                    galleryContainer.setVisibility(View.GONE);
                }
            }
        });

        // With an info text, the logos are filled with the HTML variant before the info container
        // loads.
        if (!TextUtils.isEmpty(exhibitor.getInfo())) {
            fillLogos(true);
            loadHtmlContent(exhibitor.getInfo(), R.id.exhibitor_details_info_container);
        } else {
            fillLogos(false);
        }

        // setLinkButton gets this fragment as listener and returns the bound button. onClick later
        // tells the buttons apart by comparing the clicked view with these fields.
        webButton = setLinkButton(exhibitor.getWeb(), R.id.exhibitor_details_webbt, this);
        emailButton = setLinkButton(exhibitor.getEmail(), R.id.exhibitor_details_emailbt, this);
        addressButton = setLinkButton(exhibitor.getDisplayText(), R.id.exhibitor_details_addressbt, this);
        phoneButton = setLinkButton(exhibitor.getPhone(), R.id.exhibitor_details_phonebt, this);
        mobileButton = setLinkButton(exhibitor.getMobile(), R.id.exhibitor_details_mobilebt, this);
        faxButton = setLinkButton(exhibitor.getFax(), R.id.exhibitor_details_faxbt, this);
        // Looked up through getView(), which needs the fragment's view to be created already,
        // unlike the rootView lookups elsewhere.
        cameraButton = (Button) getView().findViewById(R.id.exhibitor_details_camera);

        // The camera button needs photos enabled, the photo button enabled and a camera on the
        // device. Otherwise it is hidden.
        if (EyeGuideCFApp.getInstance().getPhotoEnabled() && EyeGuideCFApp.getInstance().getPhotoButtonEnabled()
                && IntentFactory.hasCamera(EyeGuideCFApp.getInstance())) {
            cameraButton.setVisibility(View.VISIBLE);
            cameraButton.setOnClickListener(this);
        } else {
            cameraButton.setVisibility(View.GONE);
        }

        // The add-contact icon and the address block appear together, and only when there is an
        // address display text.
        if (!TextUtils.isEmpty(exhibitor.getDisplayText())) {
            addContactIcon.setVisibility(View.VISIBLE);
            LinearLayout placeLayout = (LinearLayout) rootView.findViewById(R.id.exhibitor_details_address_container);
            placeLayout.setVisibility(View.VISIBLE);
        }

        loadCompany(exhibitor);

        loadCompanyGallery(exhibitor);
    }


    /**
     * Supplies the gallery image titles to the base class from the exhibitor's images value.
     */
    @Override
    String[] getTitles() {
        // The titles come from the images split on '|', for example "A|B" gives {"A","B"}.
        // An empty or null value gives null.
        if (exhibitor.getImages() != null && exhibitor.getImages().length() > 0) {
            // The pipe is escaped because a bare "|" in a regex means alternation. Trailing empty
            // parts are dropped, so "A|B|" gives two titles.
            return exhibitor.getImages().split("\\|");
        }
        return null;
    }

    @Override
    String[] getSubtitles() {
        // The subtitles come from the image texts split on '|' in the same way.
        if (exhibitor.getImageTexts() != null && exhibitor.getImageTexts().length() > 0) {
            // Follows the same split rules. A leading empty part is kept, so "|B" gives {"", "B"},
            // which keeps subtitles aligned with their titles.
            return exhibitor.getImageTexts().split("\\|");
        }
        return null;
    }

    @Override
    File getFile(String logo) {
        // Resolves an exhibitor image name to its file in the exhibitor storage area.
        return StorageManager.INSTANCE.getExhibitorFile(logo);
    }

    /**
     * licenses stays null when the app has no licenses, which loadData treats as having nothing to
     * show.
     */
    private void loadLicenses() {
        if (EyeGuideCFApp.getInstance().hasLicenses()) {
            licenses = new ThemeLicenseRepository().loadThemeLicenses(exhibitor.getId());
        }
    }

    private void loadJobs() {
        if (EyeGuideCFApp.getInstance().hasJobs()) {
            // jobs stays null when the app has no jobs.
            jobs = EntityLoader.getCompanyJobs(exhibitor.getId());
        }
    }

    /**
     * Runs only while productsContainer is still GONE. Products with flag 1 go to the innovations
     * section and all others to the products section, and the innovations section is queued first.
     * An empty group produces no section, because addSection skips it.
     */
    private void loadInnovations() {
        if (EyeGuideCFApp.getInstance().hasProducts() && productsContainer.getVisibility() == View.GONE) {

            CompanyProductQuery query = new CompanyProductQuery(exhibitor.getId(), null);
            // The unchecked cast treats the query result as a list of Product, and a null result
            // builds no sections.
            List<Product> products = (List) query.findAll(LoadMode.LIST);

            if (products != null) {

                List<Product> innovations = new ArrayList<>();
                List<Product> regularProducts = new ArrayList<>();

                for (Product product : products) {
                    if (product.hasFlag(1)) {
                        innovations.add(product);
                    } else {
                        regularProducts.add(product);
                    }
                }

                addSection(productsContainer, getString(R.string.innovations_text), innovations);
                addSection(productsContainer, getString(R.string.products_text), regularProducts);
            }
        }
    }

    private void loadVehicles() {
        if (EyeGuideCFApp.getInstance().hasVehicles() && vehiclesContainer.getVisibility() == View.GONE) {

            VehicleFilterQuery query = new VehicleFilterQuery(exhibitor.getId());
            // The raw list is handed to addSection as products. addSection then picks the vehicle
            // image path through its instanceof Vehicle test.
            ArrayList vehicles = query.findAll(LoadMode.LIST);

            if (vehicles != null) {
                addSection(vehiclesContainer, getString(R.string.vehicles_text), vehicles);
            }
        }
    }

    /**
     * Does nothing for an empty list. Otherwise it inflates a theme-item section, puts the title
     * in its header, adds one clickable row per product, restores the expansion from expandedMap
     * by title and queues the section in sections without attaching it to the container.
     */
    protected void addSection(LinearLayout container, final String title, final List<Product> products) {
        if (!products.isEmpty()) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            LinearLayout section = (LinearLayout) inflater.inflate(R.layout.detail_view_theme_item, container, false);
            AutoCollapseLinearLayout collapsedLayout = (AutoCollapseLinearLayout) section.findViewById(R.id.detail_view_theme_item_auto_collapse_linear_layout);
            collapsedLayout.setToggleListener(new AutoCollapseLinearLayout.ToggleListener() {
                @Override
                public void onToggled(boolean expanded) {
                    // The toggle is stored under the section title, which is how the state
                    // survives through the Bundle.
                    expandedMap.put(title, expanded);
                }
            });
            section.setVisibility(View.VISIBLE);

            // This relies on the header TextView being the first child of the inflated section
            // layout.
            TextView sectionHeaderText = (TextView) section.getChildAt(0);
            sectionHeaderText.setText(title, TextView.BufferType.NORMAL);

            int index = 0;
            for (final Product product : products) {

                // Same pattern as the licenses: ++index makes the last row get false and every
                // earlier row true.
                DetailViewItem viewItem = new DetailViewItem(inflater, collapsedLayout, getResources(), ++index < products.size());
                viewItem.setTexts(new String[]{product.getName()});
                // Vehicles take their image from ImageViewHolder.enableReorder, and every other
                // product from ProductHolder.logoFile.
                final File resourceId = product instanceof Vehicle ? ImageViewHolder.enableReorder((Vehicle)product) : ProductHolder.logoFile(product);
                viewItem.setImageFile(resourceId);

                View view = viewItem.getView();
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null URI makes the click do nothing.
                        Uri productUri = entityUri(product);
                        if (productUri != null) {
                            callbacks.handleUri(productUri);
                        }
                    }
                });
                collapsedLayout.addToContent(view);
            }
            // A title that was never toggled has no entry, so the section starts collapsed.
            Boolean expanded = expandedMap.get(title);
            collapsedLayout.setState(expanded != null ? expanded : false);
            sections.add(section);
        }
    }

    /**
     * Handles three cases. With no co-exhibitor relation, both buttons are hidden. When the firm
     * is the main exhibitor, it shows either a link to its co-exhibitors or an inline list.
     * Otherwise it shows a button back to the main exhibitor. A non-main firm without a main
     * exhibitor leaves both buttons as the layout defines them.
     */
    private void bindCoExhibitors() {

        String mainExhibitorId = exhibitor.getMainExhibitorId();

        // An empty main exhibitor id, or "-1" in any case, means no co-exhibitor relation, and both
        // buttons are hidden.
        if (TextUtils.isEmpty(mainExhibitorId) || "-1".equalsIgnoreCase(mainExhibitorId)) {
            linkedExhibitorsButton.setVisibility(View.GONE);
            mainExhibitorButton.setVisibility(View.GONE);

        } else if (exhibitor.isMainExhibitor()) {

            // Without flag 8, one button opens a list addressed by guide id and main exhibitor id.
            // With flag 8, the related exhibitors are queried and listed inline.
            if (!exhibitor.hasFlag(8)) {
                linkedExhibitorsButton.setText(getString(R.string.company_text_co_exhibitor));
                linkedExhibitorsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callbacks.handleUri(GuideUriBuilder.mainIdItemUri(exhibitor.getGuideId(), exhibitor.getMainExhibitorId(), exhibitor.getTitle()));
                    }
                });
                linkedExhibitorsButton.setVisibility(View.VISIBLE);

            } else {
                RelatedExhibitorQuery query = new RelatedExhibitorQuery(exhibitor.getGuideId(), exhibitor.getMainExhibitorId());
                final List<Entity> coExhibitors = query.findAll(LoadMode.LIST);
                // The comparator's boolean is true only when the app sort order puts numerics
                // first, so the list follows that setting.
                Collections.sort(coExhibitors, new TitleComparator(AppSettings.sortOrder == SortOrder.S_ORDER_NUMERICS_FIRST));

                for (int i=0; i < coExhibitors.size(); i++) {
                    final Entity entity = coExhibitors.get(i);
                    DetailViewItem detailViewItem = new DetailViewItem(LayoutInflater.from(getContext()), participatingContainer, this.getResources(), false);
                    detailViewItem.setTexts(new String[]{entity.getName()});
                    // Every co-exhibitor row gets the same view id. Each click is still told apart
                    // by the entity the listener captured.
                    detailViewItem.getView().setId(R.id.exhibitor_details_participating_exhibitors);
                    detailViewItem.getView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callbacks.handleUri(GuideUriBuilder.companyUri(entity.getId()));
                        }
                    });
                    participatingContainer.addView(detailViewItem.getView());
                }

                participatingContainer.setVisibility(View.VISIBLE);
            }

            // A main exhibitor never shows the button that points to a main exhibitor.
            mainExhibitorButton.setVisibility(View.GONE);
        } else {
            if(exhibitor.hasMainExhibitor()) {
                // The click target is set before the lookup, but the button only becomes visible
                // if the main firm is found.
                mainExhibitorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callbacks.handleUri(GuideUriBuilder.companyUri(exhibitor.getMainExhibitorId()));
                    }
                });
                String text = null;
                // The button is shown only when the main firm is found.
                Company2 mainExhibitor = DatabaseManager.INSTANCE.findFirm(exhibitor.getMainExhibitorId());
                if (mainExhibitor != null) {
                // The main firm's flag 8 chooses between the joint-exhibitor label and the
                // main-exhibitor label, followed by " : " and its title.
                if(!mainExhibitor.hasFlag(8)) {
                    text = getString(R.string.company_text_main_exhibitor) + " : " + mainExhibitor.getTitle();
                } else {
                    text = getString(R.string.company_text_joint_exhibitor) + " : " + mainExhibitor.getTitle();
                }
                mainExhibitorButton.setText(text);
                linkedExhibitorsButton.setVisibility(View.GONE);
                mainExhibitorButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Builds the segment list only when the firm has non-zero segment flags and the header theme
     * with persistent id "SEGMENTE" exists.
     */
    private void showSegments() {
        Integer segmentFlags = exhibitor.getSegments();
        if (segmentFlags != null && segmentFlags != 0) {
            int segmentIndex = 1;
            Category segmentTheme = DatabaseManager.INSTANCE.findThemeByPersistentId("SEGMENTE");
            if (segmentTheme != null) {
                LinearLayout segmentContainer = ((LinearLayout) rootView.findViewById(R.id.exhibitor_details_segment_container));
                segmentContainer.setVisibility(View.VISIBLE);
                // The container starts with just its header, so a child count of 1 means no rows
                // yet. A repeated call finds more children and adds nothing.
                if (segmentContainer.getChildCount() == 1) {
                    ((TextView) segmentContainer.getChildAt(0)).setText(segmentTheme.getTitle());
                    // Example: flags 0b101 adds "SEGMENT1" and "SEGMENT3" but skips "SEGMENT2".
                    // The index advances for every bit, set or not. Only a set low bit looks up
                    // and adds its theme. Because the shift is
                    // arithmetic, a negative value never reaches 0.
                    int mask = segmentFlags;
                    // one entry per set bit, bit n (from 1) maps to theme "SEGMENT" + n
                    while (mask != 0) {
                        Category segment = (mask & 1) != 0 ? DatabaseManager.INSTANCE.findThemeByPersistentId("SEGMENT" + segmentIndex) : null;
                        if (segment != null) {
                            DetailViewItem detailViewItem = new DetailViewItem(inflater, segmentContainer, this.getResources());
                            detailViewItem.setTexts(new String[]{segment.getTitle()});
                            // Passes the 1-based segment index itself, the same number used in the
                            // theme's persistent id.
                            detailViewItem.setLeftImageResource(segmentIndex);
                            detailViewItem.setRightDrawable((Drawable) null);
                            segmentContainer.addView(detailViewItem.getView());
                        }

                        mask >>= 1;
                        segmentIndex++;
                    }
                }
            }
        }
    }

    /**
     * Add-note opens a typed URI for this firm's id under the companies host, and share hands the
     * firm to shareCompany. Any other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.default_menu_add_note) {
            final String exhibitorId = exhibitor.getId();
            Uri uri = GuideUriBuilder.typedUri(exhibitorId, EyeGuideCFApp.getInstance().uriHostCompanies);
            callbacks.handleUri(uri);
            return true;
        } else if (item.getItemId() == R.id.default_menu_share) {
            shareCompany(exhibitor);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected String getShareFileName() {
        // Produces a name such as "dbf_" + guide id + "_" + timestamp + ".jpg", so repeated shares
        // get different names.
        return "dbf_" + exhibitor.getGuideId() + "_" + AppUtils.currentTimestamp() + ".jpg";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Invalidating the root view forces a redraw after returning to the screen.
        getView().invalidate();
    }

    /**
     * Inflates the layout, stores the inflater, binds the base-class webView and logo containers
     * and this class's product and vehicle containers, and then resolves and binds the exhibitor.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_exhibitor_details, container, false);
        this.inflater = inflater;
        webView = (WebView) rootView.findViewById(R.id.exhibitor_details_companyinfo);
        logoContainer = (LinearLayout) rootView.findViewById(R.id.exhibitor_logo_container);
        firstLogoContainer = (LinearLayout) rootView.findViewById(R.id.exhibitor_logo_container_first);
        productsContainer = (LinearLayout) rootView.findViewById(R.id.exhibitor_details_products_container);
        vehiclesContainer = (LinearLayout) rootView.findViewById(R.id.exhibitor_details_vehicles_container);

        // Posting to a new Handler on the current thread runs the keyboard hide after the current
        // pass of the message loop, once the view is in place.
        new Handler().post(hideKeyboardRunnable);
        bindExhibitor(inflater);
        return rootView;
    }

    @Override
    protected String getSplashId() {
        // The base class value wins. The exhibitor's own splash id is used only when the base
        // value is empty and a firm was found.
        String text = super.getSplashId();
        if (exhibitor != null && TextUtils.isEmpty(text)) {
            text = exhibitor.getSplashId();
        }
        return text;
    }

    /**
     * Reads the firm id and the "q" search text from uri, loads the firm, and when it is found
     * binds the views that loadData later uses. If no firm is found, those fields stay null.
     */
    private void bindExhibitor(LayoutInflater inflater) {
        String exhibitorId = null;
        if (uri != null) {
            exhibitorId = UriFragmentRouter.getId(uri);
            searchText = uri.getQueryParameter("q");
        }
        if (!TextUtils.isEmpty(exhibitorId)) {
            exhibitor = DatabaseManager.INSTANCE.findFirm(exhibitorId);
            // An entry with a main exhibitor and flag 16 is replaced by its parent firm, so the
            // screen shows that firm instead.
            if(exhibitor != null && exhibitor.hasMainExhibitor() && exhibitor.hasFlag(16)) {
                exhibitor = DatabaseManager.INSTANCE.findFirm(exhibitor.getParentId());
            }
        }
        // The title is applied from the uri whether or not a firm was found.
        applyTitleFromUri(uri);

        if (exhibitor != null) {
            // Stores the firm in the base-class company field as well.
            company = exhibitor;
            if (!noTracking) {
                // A tracking failure is only logged, so the screen still builds.
                try {
                    AnalyticsTracker.getInstance().trackItemViewLegacy(exhibitor);
                } catch (Exception ex) {
                    AppLog.logException(ex);
                }
            }

            logoImage = (ImageView) rootView.findViewById(R.id.details_logo_image);

            TableLayout standContainer = (TableLayout) rootView.findViewById(R.id.exhibitor_details_stand_container);
            addStandRowsLegacy(standContainer, exhibitor, inflater);
            // Adds one stand row per missing tag. Its location button shows a toast that this
            // booth has no map view, and its set-location button is hidden.
            ArrayList<String> missingTags = exhibitor.getMissingTags();
            if (missingTags != null && !missingTags.isEmpty()) {
                for (String tag : missingTags) {
                    // Inflating with a null parent means the row's root layout attributes from the
                    // XML are not applied.
                    LinearLayout row = (LinearLayout) inflater.inflate(R.layout.row_detail_view_stand_link, null);
                    Button locationButton = (Button) row.findViewById(R.id.details_stand_location_bt);
                    locationButton.setVisibility(View.VISIBLE);
                    locationButton.setText(tag);
                    Button setLocationButton = (Button) row.findViewById(R.id.details_set_location_bt);
                    // The weights 1 and 0 let the location button take the row's free width while
                    // the hidden button takes none.
                    locationButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                    setLocationButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
                    setLocationButton.setVisibility(View.GONE);

                    locationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(getActivity(), getString(R.string.no_map_view_for_booth), Toast.LENGTH_SHORT).show();
                        }
                    });
                    standContainer.addView(row);
                }
                standContainer.setVisibility(View.VISIBLE);
            }

            LinearLayout socialLinksContainer = (LinearLayout) rootView.findViewById(R.id.exhibitor_details_social_container);
            addSocialButtons(socialLinksContainer, R.id.exhibitor_details_social_container_buttons, exhibitor, inflater);

            // The title view doubles as the favourite toggle and the base-class summary view.
            favoriteButton = (Button) rootView.findViewById(R.id.exhibitor_details_title);
            summaryView = favoriteButton;

            appointmentButton = (Button) rootView.findViewById(R.id.exhibitor_details_appointment);
            appointmentButton.setOnClickListener(this);

            if (AppSettings.isTokenAppointmentRequestEnabled()) {
                appointmentButton.setText(R.string.exhibitor_details_appointment_request);
                // With token requests, the button shows only for exhibitors that have a profile
                // URL, because openContactForm builds its target from it.
                appointmentButton.setVisibility(exhibitor.getProfileUrl() != null ? View.VISIBLE : View.GONE);
            } else {
                // Without token requests, the button needs talks, Ice Cream Sandwich or later, and
                // no kiosk mode, which matches the calendar path in onClick.
                appointmentButton.setVisibility(EyeGuideCFApp.getInstance().hasTalks()
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                        && !AppSettings.isKioskMode() ? View.VISIBLE : View.GONE);
            }


            pressButton = (Button) rootView.findViewById(R.id.exhibitor_details_press);
            matGroupButton = (Button) rootView.findViewById(R.id.exhibitor_details_matgroupbt);

            parentButton = (Button) rootView.findViewById(R.id.exhibitor_details_parentbt);

            if (EyeGuideCFApp.getInstance().hasExternalResources()) {
                // The base-class resource field is set only when the app has external resources.
                // Otherwise it keeps its previous value.
                resource = DatabaseManager.INSTANCE.findResourceByOwner(exhibitor);
            }
            downloadButton = (Button) rootView.findViewById(R.id.exhibitor_details_extresbt);

            logoImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            addContactIcon = (ImageView) rootView.findViewById(R.id.exhibitor_details_add_contact);
            addContactIcon.setOnClickListener(this);

            themeNameView = (TextView) rootView.findViewById(R.id.exhibitor_details_theme_name);
            headerView = (TextView) rootView.findViewById(R.id.notes_view);
            contentLayout = (LinearLayout) rootView.findViewById(R.id.notes_container);
            galleryContainer = (LinearLayout) rootView.findViewById(R.id.picture_notes_container);
            gallery = (EyeGuideCFGallery) rootView.findViewById(R.id.picture_notes_gallery);

            linkedExhibitorsButton = (Button) rootView.findViewById(R.id.exhibitor_details_linked_exhibitorsbt);
            participatingContainer = (LinearLayout) rootView.findViewById(R.id.exhibitor_details_participating_exhibitors);
            mainExhibitorButton = (Button) rootView.findViewById(R.id.exhibitor_details_main_exhibitorbt);
        }
    }

    /**
     * Matches the clicked view against each bound field in turn. Branches that build an intent
     * leave it for launchIntent at the end, while URI, dialog and permission branches leave intent
     * null. The address and camera branches return early.
     */
    @Override
    public void onClick(View v) {

        Intent intent = null;
        if (v.equals(favoriteButton)) {
            // The result of toggling the favourite is passed on to update the view, and the
            // callbacks are then told that favourites changed.
            updateFavoriteStatusLegacy(exhibitor, exhibitor.toggleFavourite());
            callbacks.onFavouritesChanged();
        } else if (v.equals(webButton)) {
            openUri(exhibitor.getWeb());
        } else if (v.equals(emailButton)) {
            intent = mailIntent(exhibitor.getEmail());
        } else if (v.equals(addressButton)) {
            String address = exhibitor.getDisplayText();
            // The address opens a maps choice dialog, and returns before launchIntent.
            showMapsDialog(address);
            return;
        } else if (v.equals(phoneButton)) {
            intent = phoneIntent(exhibitor.getPhone());
        } else if (v.equals(mobileButton)) {
            intent = phoneIntent(exhibitor.getMobile());
        } else if (v.equals(parentButton)) {
            Uri uri = GuideUriBuilder.companyUri(exhibitor.getParentId());
            callbacks.handleUri(uri);
        } else if (v.equals(matGroupButton)) {
            // Screen id 9 matches the merchandise case in onCreateDialog.
            showScreen(9);
        } else if (v.equals(pressButton)) {
            // Sonderbehandlung PresseInfo: Wenn nur eine Info vorhanden ist, diese direkt öffnen
            if (pressCursor.getCount() == 1) {
                // The cursor is moved to the first row before the ID column is read by name. An
                // empty id opens nothing.
                pressCursor.moveToFirst();
                String itemId = pressCursor.getString(AppUtils.getColumnIndex(pressCursor, "ID"));
                if (!TextUtils.isEmpty(itemId)) {
                    Uri uri = GuideUriBuilder.infoUri(itemId);
                    callbacks.handleUri(uri);
                }
            }
            // ... mehrere Pressinfos -> Übersicht anzeigen
            else {
                String groupName = getActivity().getString(R.string.infos_text);
                // The overview URI carries the localized group title and the company id as query
                // parameters.
                Uri uri = GuideUriBuilder.actionUriWithParams(EyeGuideCFApp.getInstance().uriHostInfo, new String[]{"title", "companyId"}, new String[]{groupName, exhibitor.getId()});
                callbacks.handleUri(uri);
            }
        } else if (v.equals(faxButton)) {
            intent = faxIntent(exhibitor.getFax());
        } else if (v.equals(appointmentButton)) {
            if (AppSettings.isTokenAppointmentRequestEnabled()) {
                // With a contact form base, the form opens at once. Otherwise the request dialog
                // opens, and it calls back onDone on this fragment.
                if (EyeGuideCFApp.getInstance().getContactFormBase() != null) {
                    openContactForm();
                } else {
                    AppointmentRequestDialogFragment dialog = new AppointmentRequestDialogFragment();
                    dialog.setCallback(this);
                    dialog.show(getActivity().getSupportFragmentManager(), "appreqpassworddialog");
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Request code 2 comes back through onPermissionGranted, which then opens the
                // calendar insert.
                Permissions.requestWriteCalendarPermission(this, 2, -1);
            } else {
                Toast.makeText(getContext(), R.string.not_supported_feature_text, Toast.LENGTH_SHORT).show();
            }
        } else if (v.equals(addContactIcon)) {
            intent = IntentFactory.createContactIntentWithCompany(exhibitor);
            AnalyticsTracker.getInstance().trackCompanyContact(exhibitor);
        } else if (v.equals(cameraButton)) {
            // Request code -1 is not 2, so the grant goes through the base class
            // onPermissionGranted.
            Permissions.requestCameraPermission(this, -1);
            return;
        }

        launchIntent(intent);
    }

    /**
     * Only request code 2, sent by the appointment button, leads to the calendar insert. Every
     * other code is handled by the base class.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        if (requestCode == 2) {
            addToCalendar();
        }
        else {
            super.onPermissionGranted(requestCode);
        }
    }

    /**
     * Creates a one-hour calendar entry starting now: end = start + 60 * 60 * 1000 = start +
     * 3,600,000 ms. It uses the firm title, its info text and its joined halls and stands as the
     * location.
     */
    private void addToCalendar() {
        long startTime = System.currentTimeMillis();
        long endTime = startTime + 60 * 60 * 1000;
        long defaultCalendarId = SyncManager.getInstance().probeCalendarInsert();

        // A probe result of -1 means no usable calendar, which shows the not-supported toast.
        if (defaultCalendarId != -1) {
            Intent intent = IntentFactory.createCalendarInsertIntent(exhibitor.getTitle(), exhibitor.getInfo(),
                    AppUtils.joinLabels(exhibitor.getHalls(), exhibitor.getStands()), startTime, endTime, defaultCalendarId);

            // The calendar id is saved as a string before starting the insert activity.
            SyncManager.getInstance().saveState("" + defaultCalendarId, PrivateTalk.class, "title");
            try {
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(getContext(), R.string.calendar_access_failed, Toast.LENGTH_SHORT).show();
                AppLog.logException("handled exception: ", ex);
            }
        } else {
            Toast.makeText(getContext(), R.string.not_supported_feature_text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds dialog 9, the merchandise chooser, and leaves every other id to the base class.
     */
    @Override
    public Dialog onCreateDialog(int dialogId) {
        getActivity();
        switch (dialogId) {
            // Dialog 9 lists merchandiseItems, so it must only be shown after loadData has
            // filled that list. The matGroupButton click guarantees this.
            case 9:

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.mat_group_bt);
                // The title array is built in list order, so the clicked position indexes the same
                // merchandiseItems entry.
                int count = merchandiseItems.size();
                String[] titles = new String[count];
                for (int i = 0; i < count; i++) {
                    titles[i] = merchandiseItems.get(i).getTitle();
                }
                builder.setItems(titles, new DialogInterface.OnClickListener() {
                    // Both picking an item and cancelling end with requestDismiss, the latter
                    // through the cancel listener.
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.cancel();
                        requestDismiss();
                        String theExhibitorId = exhibitor.getParentId();
                        // A null or "-1" parent id falls back to getGuideId for the persistent-id
                        // lookup.
                        if (theExhibitorId == null || theExhibitorId.equals("-1")) {
                            theExhibitorId = exhibitor.getGuideId();
                        }
                        // The persistent id is looked up by firm id and merchandise id, and the
                        // result is opened as a company URI.
                        String persistentId = DatabaseManager.INSTANCE.findPersistentId(theExhibitorId, merchandiseItems.get(item).getId());
                        Uri uri = GuideUriBuilder.companyUri(persistentId);
                        callbacks.handleUri(uri);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestDismiss();
                    }
                });
                return builder.create();
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    protected String getLogoVersion() {
        // Returns the app-wide exhibitor logo URL.
        return EyeGuideCFApp.getInstance().getExhibitorLogoUrl();
    }

    /**
     * Does nothing when no logo file is found for the firm. Otherwise the base class loads it into
     * logoImage with the firm's logo version.
     */
    private void showLogo() {
        File logoFile = StorageManager.INSTANCE.getLogoFile(exhibitor.getLogo());
        if (logoFile != null) {
            super.loadLogo(rootView.findViewById(R.id.exhibitor_details_logo_wrapper), logoImage, logoFile, exhibitor.getLogoVersion());
        }
    }

    /**
     * Closing and clearing the cursor here keeps it from staying open after the view is gone. A
     * new loadData opens a fresh one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pressCursor != null) {
            pressCursor.close();
            pressCursor = null;
        }
    }

    /**
     * Builds the contact URL from the firm's profile URL, which the token-mode visibility rule in
     * bindExhibitor requires to be present.
     */
    private void openContactForm() {
        String target = exhibitor.getProfileUrl();
        if (EyeGuideCFApp.getInstance().getContactFormBase() != null) {
            // The target is "<profileUrl>/<base>#kontakt", while the tracked page stays
            // "<profileUrl>#kontakt".
            target = target + "/" + EyeGuideCFApp.getInstance().getContactFormBase();
        }
        // The third argument is null for this tracked page.
        Uri contactUri = GuideUriBuilder.trackedPageUri(target + "#kontakt", exhibitor.getProfileUrl() + "#kontakt", null);
        callbacks.handleUri(contactUri);
    }

    /**
     * This fragment is passed as the callback to the appointment request dialog, and completing it
     * opens the contact form.
     */
    @Override
    public void onDone() {
        openContactForm();
    }

    /**
     * Reported failures are ignored, and nothing is shown to the user.
     */
    @Override
    public void onFailure(Exception exception, int errorMessageId) {

    }

    /**
     * Returns null, so the gallery has no captions, only the titles and subtitles above.
     */
    @Override
    String[] getCaptions() {
        return null;
    }

    /**
     * Returns true, so the base class preloads, which is how doPreload is used.
     */
    @Override
    protected boolean shouldPreload() {
        return true;
    }

    @Override
    protected boolean shouldShowProgress() {
        return true;
    }
}
