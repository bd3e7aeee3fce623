/*
 * Shows the details of one product or vehicle. createContentView reads the id and host from the
 * fragment's uri, looks the record up as a vehicle or a product, and binds the views. doPreload
 * then fills the category and merchandise lists, and loadData fills the picture, favorite, web and
 * company buttons, the info HTML, the download button and the theme sections. Whether the record
 * is a Vehicle decides the image base URL, the storage folder and the note URI host. doPreload,
 * loadData and the overridden getters all dereference exhibitor, which is set only in
 * createContentView.
 */
package de.teldatix.android.eyeguidecf.exhibitor.details;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.database.DatabaseManager;
import de.teldatix.android.eyeguidecf.data.model.Category;
import de.teldatix.android.eyeguidecf.data.model.Company2;
import de.teldatix.android.eyeguidecf.data.model.Product;
import de.teldatix.android.eyeguidecf.data.model.Vehicle;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUtils;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;
import de.teldatix.android.eyeguidecf.util.UriFragmentRouter;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;
import de.teldatix.android.eyeguidecf.views.handlers.ImageItemClickListener;

import java.io.File;
import java.util.List;

/**
 * Displays details of a product or vehicle.
 */
public class ProductDetailsFragment extends BaseCaptionFragment implements OnClickListener {

    /**
     * Starts empty and is filled from the uri; createContentView throws if it is still empty after
     * that.
     */
    private String exhibitorId = "";
    /**
     * Holds either a Product or a Vehicle, since findVehicle's result is stored here too;
     * instanceof Vehicle checks pick the vehicle variants throughout.
     */
    private Product exhibitor = null;

    /**
     * Both lists stay null when their config flag is off, and loadData then skips their sections.
     */
    private List<Category> categories;
    private List<Category> merchandise;
    // Buttons
    private Button webButton = null;
    private Button companyButton = null;
    // views
    private ImageView productPicture = null;


    /**
     * Repeats the company and gallery loads that createContentView also runs, so they happen again
     * on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadCompany(exhibitor);
        loadCompanyGallery(exhibitor);
    }

    @Override
    public void onClick(View v) {
        // Only the web button is routed here; the company button gets its own listener in
        // loadData.
        if (v.equals(webButton)) {
            String productUrl = exhibitor.getWeb();
            openUri(productUrl);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.default_menu_add_note) {
            boolean isVehicle = exhibitor instanceof Vehicle;
            // The note URI uses the same host split as createContentView, so a vehicle's note
            // points back to the vehicle route.
            String host = isVehicle ? EyeGuideCFApp.getInstance().uriHostVehicles : EyeGuideCFApp.getInstance().uriHostProducts;
            callbacks.handleUri(GuideUriBuilder.typedUri(exhibitor.getId(), host));
            return true;
        }
        if (item.getItemId() == R.id.default_menu_share) {
            shareCompany(exhibitor);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getShareFileName() {
        // For example, guide id 42 gives "dbp_42_" followed by the current timestamp and ".jpg".
        return "dbp_" + exhibitor.getGuideId() + "_" + AppUtils.currentTimestamp() + ".jpg";
    }

    @Override
    protected void doPreload() throws Exception {
        super.doPreload();

        // Each list is loaded only while still null, so reloading keeps the first result; a
        // disabled config flag leaves the list null and loadData then skips its section.
        if (EyeGuideCFApp.getInstance().getConfig().isTrue("categoryListEnabled") && categories == null) {
            categories = DatabaseManager.INSTANCE.findActiveThemesByProduct(exhibitor.getId());
        }
        if (EyeGuideCFApp.getInstance().getConfig().isTrue("merchandiseListEnabled") && merchandise == null) {
            if (exhibitor instanceof Vehicle) {
                merchandise = DatabaseManager.INSTANCE.findThemesByVehicle((Vehicle) exhibitor);
            } else {
                merchandise = DatabaseManager.INSTANCE.findThemesByProduct(exhibitor);
            }
        }

    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {
        rootView = inflater.inflate(R.layout.fragment_products_details, container, false);

        captionEnabled = true;

        // With no uri the id stays empty, and view creation then stops at the exception below.
        if (uri != null) {
            exhibitorId = UriFragmentRouter.getId(uri);
            searchText = uri.getQueryParameter("q");
        }

        if (TextUtils.isEmpty(exhibitorId)) {
            throw new Exception("Missing exhibitor id");
        }
        String host = uri.getHost();
        // Only the vehicle host loads a Vehicle; every other host is treated as a product.
        if (EyeGuideCFApp.getInstance().uriHostVehicles.equals(host)) {
            exhibitor = DatabaseManager.INSTANCE.findVehicle(exhibitorId);
        } else {
            exhibitor = DatabaseManager.INSTANCE.findProduct(exhibitorId);
        }
        // Hands the record to the base class through its company field, which the inherited
        // loadCompany, loadCompanyGallery and shareCompany helpers are given alongside.
        company = exhibitor;

        //add the statistics logging of the item
        try {
            AnalyticsTracker.getInstance().trackExportLegacy(exhibitor);
        } catch (Exception e) {
            AppLog.logException(e);
        }

        TableLayout standContainer = (TableLayout) (rootView.findViewById(R.id.product_details_stand_container));
        addStandRowsLegacy(standContainer, exhibitor, inflater);

        webButton = (Button) (rootView.findViewById(R.id.product_details_webbt));
        // Hidden until loadData finds a non-empty web address.
        webButton.setVisibility(View.GONE);
        companyButton = (Button) (rootView.findViewById(R.id.product_details_companybt));
        webView = (WebView) rootView.findViewById(R.id.product_details_productinfo);
        productPicture = (ImageView) rootView.findViewById(R.id.product_details_productpicture_iv);
        downloadButton = ((Button) rootView.findViewById(R.id.product_details_extresbt));

        logoContainer = (LinearLayout) (rootView.findViewById(R.id.product_logo_container));
        firstLogoContainer = (LinearLayout) (rootView.findViewById(R.id.product_logo_container_first));
        favoriteButton = ((Button) rootView.findViewById(R.id.product_details_title));
        // The title button doubles as the summary view, so the same widget serves both roles in
        // the base class.
        summaryView = favoriteButton;
        headerView = (TextView) rootView.findViewById(R.id.notes_view);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.notes_container);
        galleryContainer = (LinearLayout) rootView.findViewById(R.id.picture_notes_container);
        gallery = (EyeGuideCFGallery) rootView.findViewById(R.id.picture_notes_gallery);
        gallery.setLongClickable(true);
        gallery.setOnItemClickListener(new ImageItemClickListener());
        // Keeps the picture-notes section visible only while the gallery adapter holds at least
        // one item.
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

        loadCompany(exhibitor);

        loadCompanyGallery(exhibitor);

        // Posting defers hiding the keyboard until the current message finishes, which is after
        // this view has been returned.
        Handler handler = new Handler();
        handler.post(hideKeyboardRunnable);

        return rootView;
    }

    @Override
    protected void loadData() {
        loadPicture();

        // The favorite button is labelled with the record's title.
        setFavoriteButtonLegacy(exhibitor.getTitle(), exhibitor, new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The saved favorite state is read again on each click, then callbacks.onFavouritesChanged()
                // redraws the other pane in dual pane.
                updateFavoriteStatusLegacy(exhibitor, exhibitor.toggleFavourite());
                callbacks.onFavouritesChanged();
            }
        });
        // A non-empty web address both shows the button and uses the address itself as its label.
        String url = exhibitor.getWeb();
        if (!TextUtils.isEmpty(url)) {
            webButton.setVisibility(View.VISIBLE);
            webButton.setText(url);
            webButton.setOnClickListener(this);
        } else {
            webButton.setVisibility(View.GONE);
        }

        // Looks up the owning company by the record's company id; when none is found, the company
        // button is hidden.
        final Company2 company = DatabaseManager.INSTANCE.findFirm(exhibitor.getCompanyId());

        if (company == null) {
            companyButton.setVisibility(View.GONE);
        } else {
            companyButton.setVisibility(View.VISIBLE);

            // An empty company title falls back to the generic company label, so the button is
            // never blank.
            if (!TextUtils.isEmpty(company.getTitle())) {
                companyButton.setText(company.getTitle());
            } else {
                String companyText = getString(R.string.company_text);
                companyButton.setText(companyText);
            }
            companyButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigation uses the company's guide id rather than the id used for the
                    // lookup.
                    callbacks.handleUri(GuideUriBuilder.companyUri(company.getGuideId()));
                }
            });
        }

        // fillLogos gets true only when there is info HTML to load into the info container.
        if (!TextUtils.isEmpty(exhibitor.getInfo())) {
            fillLogos(true);
            loadHtmlContent(exhibitor.getInfo(), R.id.product_details_info_container);
        } else {
            fillLogos(false);
        }

        // The resource is only looked up when the app has external resources, yet
        // bindDownloadButton runs either way with whatever resource currently holds.
        if (EyeGuideCFApp.getInstance().hasExternalResources()) {
            resource = DatabaseManager.INSTANCE.findResourceByOwner(exhibitor);
        }
        bindDownloadButton();

        if (categories != null && !categories.isEmpty()) {
            addCategoriesInLayout(R.id.product_details_themes_container, categories);
        }

        if (merchandise != null && !merchandise.isEmpty()) {
            // Passes the record as owner and null for the last argument.
            addThemeSections(merchandise, R.id.product_details_merchandise_groups_container, exhibitor, null);
        }
    }

    @Override
    protected boolean shouldPreload() {
        return true;
    }

    @Override
    protected boolean shouldShowProgress() {
        return true;
    }

    @Override
    protected String getCaptionBaseUrl() {
        // Vehicles and products have separate image base URLs; loadPicture treats a null or empty
        // result as "use local files".
        return exhibitor instanceof Vehicle ? EyeGuideCFApp.getInstance().getVehicleImageUrl() : EyeGuideCFApp.getInstance().getProductImageUrl();
    }

    @Override
    String[] getTitles() {
        // Image names are stored as one '|'-separated string; the pipe is escaped because split
        // takes a regex. "a.jpg|b.jpg" gives two names, and split drops trailing empties, so
        // "a.jpg|" gives one.
        if (exhibitor.getImages() == null || (exhibitor.getImages().length() <= 0)) {
            return null;
        }
        String r = "\\|";
        return exhibitor.getImages().split(r);
    }

    @Override
    String[] getSubtitles() {
        // Image texts use the same '|' format as getTitles.
        if (exhibitor.getImageTexts() == null || (exhibitor.getImageTexts().length() <= 0)) {
            return null;
        }
        String r = "\\|";
        return exhibitor.getImageTexts().split(r);
    }

    @Override
    String[] getCaptions() {
        // Image versions are split the same way as titles and texts.
        if (exhibitor.getImageVersions() == null || (exhibitor.getImageVersions().length() <= 0)) {
            return null;
        }
        String r = "\\|";
        return exhibitor.getImageVersions().split(r);
    }

    @Override
    File getFile(String fileName) {
        boolean isVehicle = exhibitor instanceof Vehicle;
        // Picks the vehicle or product storage folder by record type, like loadPictureFromFile.
        return isVehicle ? StorageManager.INSTANCE.getVehicleFile(fileName) : StorageManager.INSTANCE.getProductFile(fileName);
    }

    private void loadPicture() {
        // A record with no logo leaves the picture view untouched; otherwise a non-empty base URL
        // means loading over the network and an empty one means loading from local storage.
        if (!TextUtils.isEmpty(exhibitor.getLogo())) {
            //Check if logos has internet url or should use from file
            String baseUrl = getCaptionBaseUrl();
            if (baseUrl != null && !baseUrl.isEmpty()) {
                loadPictureFromUrl(baseUrl);
            } else {
                loadPictureFromFile();
            }
        }
    }

    private void loadPictureFromFile() {
        boolean isVehicle = exhibitor instanceof Vehicle;
        File targetFile = isVehicle ? StorageManager.INSTANCE.getVehicleFile(exhibitor.getLogo()) :
                StorageManager.INSTANCE.getProductFile(exhibitor.getLogo());
        // A null file means nothing is shown.
        if (targetFile != null) {
            super.showImage(productPicture, targetFile);
        }
    }

    /**
     * Requests base URL plus logo name as a bitmap, so a base ending in "img/" and logo "p1.png"
     * asks for "img/p1.png". A successful load is placed with margins, and a failed load falls
     * back to the local file.
     */
    private void loadPictureFromUrl(String baseUrl) {
        Glide.with(getContext())
                .asBitmap()
                .load(baseUrl + exhibitor.getLogo())
                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        ProductDetailsFragment.super.setImageBitmapWithMargins(productPicture, resource);

                    }

                    // Nothing is done when Glide clears the load.
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        //load from file
                        loadPictureFromFile();
                    }
                });
    }

}
