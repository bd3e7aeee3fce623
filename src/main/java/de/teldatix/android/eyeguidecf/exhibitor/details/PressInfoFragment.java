/*
 * Shows one press release. doPreload looks up the release, its issuing company and its contact
 * person by the id in the fragment's URI. createContentView binds the views, enables captions and
 * sets the two image containers. loadData then fills the title, subtitle, HTML info, company link,
 * contact entry and gallery, and calls fillLogos, which reads the release's pipe-separated image
 * lists through getTitles, getSubtitles and getCaptions. When the press image URL is set, images
 * are downloaded from it, with the local press file as fallback. Apart from the null-checked
 * company and contact, pressInfo is read directly everywhere, so doPreload must run first.
 */
package de.teldatix.android.eyeguidecf.exhibitor.details;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.database.DatabaseManager;
import de.teldatix.android.eyeguidecf.data.model.Company2;
import de.teldatix.android.eyeguidecf.data.model.PressInfo;
import de.teldatix.android.eyeguidecf.guide2015.data.model.EntityLoader;
import de.teldatix.android.eyeguidecf.guide2015.data.person.Person;
import de.teldatix.android.eyeguidecf.util.AppUtils;
import de.teldatix.android.eyeguidecf.util.DetailViewItem;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;
import de.teldatix.android.eyeguidecf.util.UriFragmentRouter;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;
import de.teldatix.android.eyeguidecf.views.handlers.ImageItemClickListener;

import java.io.File;

public class PressInfoFragment extends BaseCaptionFragment implements View.OnClickListener {

    /**
     * Loaded in doPreload and read without null checks elsewhere.
     */
    private PressInfo pressInfo;
    private LinearLayout companyLayout;
    private LinearLayout companyContainer;
    private LinearLayout personContainer;
    private TextView companyTitleView;
    private ImageView companyLogoView;
    private ImageView logoView;
    /**
     * Both this and releaseCompany may be null; loadData skips their sections in that case.
     */
    private Person pressContact;
    private Company2 releaseCompany;
    private TextView subtitleView;

    @Override
    public void onClick(View v) {
        if (v.equals(favoriteButton)) {
            // Toggles the stored favourite state and reports the change to the callbacks.
            updateFavoriteStatusLegacy(pressInfo, pressInfo.toggleFavourite());
            callbacks.onFavouritesChanged();
        } else if (v.equals(companyLayout)) {
            // Reached only when releaseCompany exists, since the company container is shown only then.
            callbacks.handleUri(GuideUriBuilder.companyUri(releaseCompany.getId()));
        }
    }

    @Override
    protected void doPreload() {
        // The id comes from the URI through UriFragmentRouter, and the search text comes from its
        // q parameter.
        String id = UriFragmentRouter.getId(uri);
        searchText = uri.getQueryParameter("q");
        pressInfo = DatabaseManager.INSTANCE.findPressInfo(id);
        // The linked company and contact may be absent; loadData checks both for null.
        company = pressInfo;
        releaseCompany = DatabaseManager.INSTANCE.findFirm(pressInfo.getCompanyId());
        pressContact = EntityLoader.getPerson(pressInfo.getPersonId());
    }

    @Override
    protected void loadData() {
        showPressImage();
        // Passing this routes title taps to onClick, which toggles the favourite.
        setFavoriteButtonLegacy(pressInfo.getTitle(), pressInfo, this);

        subtitleView.setText(pressInfo.getSubtitle());

        // When there is info text, the first image is placed alone in the first container and the
        // rest go into the main container; without info text every image goes into the main
        // container. Example: images a|b|c with info put a in the first container and b and c in
        // the main one.
        if (!TextUtils.isEmpty(pressInfo.getInfo())) {
            fillLogos(true);
            loadHtmlContent(pressInfo.getInfo(), R.id.press_info_info);
        } else {
            fillLogos(false);
        }

        // The company block appears only when the release's company was found; its logo needs both
        // a file and a bitmap decoded by the app's image cache.
        if (releaseCompany != null) {
            companyContainer.setVisibility(View.VISIBLE);
            companyTitleView.setText(releaseCompany.getTitle());
            String image = releaseCompany.getLogo();
            File file = StorageManager.INSTANCE.getLogoFile(image);
            if (file != null) {
                EyeGuideCFApp app = EyeGuideCFApp.getInstance();
                Bitmap bitmap = app.getImageCache().loadBitmap(file);
                if (bitmap != null) {
                    BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
                    companyLogoView.setVisibility(View.VISIBLE);
                    companyLogoView.setImageDrawable(bd);
                }
            }
        }
        if (pressContact != null) {
            // The visibility check keeps a second loadData call from adding the contact entry
            // twice.
            if (personContainer.getVisibility() == View.GONE) {
                personContainer.setVisibility(View.VISIBLE);

                // Built with the inflater saved in createContentView; the entry shows the
                // contact's name, position and company.
                DetailViewItem item = new DetailViewItem(inflater, personContainer, getResources());

                item.setTexts(pressContact.getDisplayName(), pressContact.getPosition(), pressContact.getCompany());

                String image = pressContact.getImage();
                File file = StorageManager.INSTANCE.getPersonFile(image);
                // Without a stored photo, the entry shows the default person drawable.
                if (file != null) {
                    item.setImageFile(file);
                } else
                    item.setLeftImageResource(R.drawable.person);

                View pItem = item.getView();
                // Tapping the entry opens the contact's person URI.
                pItem.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        callbacks.handleUri(GuideUriBuilder.personUri(pressContact.getId()));
                    }
                });
                personContainer.addView(pItem);
            }
        }
        // Gallery item taps go to an ImageItemClickListener, and the gallery container is shown
        // only while the adapter holds pictures.
        gallery.setOnItemClickListener(new ImageItemClickListener());
        gallery.setOnDataChangedListener(new EyeGuideCFGallery.OnDataChangedListener() {

            @Override
            public void onDataChanged() {
                if (gallery.getAdapter().getCount() > 0)
                    galleryContainer.setVisibility(View.VISIBLE);
                else
                    galleryContainer.setVisibility(View.GONE);
            }
        });

        // The release object is handed to the inherited company loaders; doPreload has already set
        // company to it.
        loadCompany(pressInfo);
        loadCompanyGallery(pressInfo);
    }

    @Override
    protected String getCaptionBaseUrl() {
        // When this is non-empty, addLogoView downloads each image through Glide because
        // captionEnabled is true; when it is null or empty, local files are used.
        return EyeGuideCFApp.getInstance().getPressImageUrl();
    }

    @Override
    String[] getTitles() {
        // The image, image-text and image-version strings are pipe-separated lists whose
        // positions line up.
        if (pressInfo.getImages() != null && pressInfo.getImages().length()>0)
            return pressInfo.getImages().split("\\|");
        // A null or empty list gives null, and fillLogos then adds nothing. The pipe is escaped
        // because a bare | means alternation in a regex, and String.split drops trailing empty
        // entries, so a|b| yields two titles.
        return null;
    }

    @Override
    String[] getSubtitles() {
        if (pressInfo.getImageTexts() != null && pressInfo.getImageTexts().length()>0)
            return pressInfo.getImageTexts().split("\\|");
        // Having fewer texts than images is allowed; fillLogos passes null for positions past the
        // end.
        return null;
    }

    @Override
    String[] getCaptions() {
        if (pressInfo.getImageVersions() != null && pressInfo.getImageVersions().length()>0)
            return pressInfo.getImageVersions().split("\\|");
        // Versions line up with titles and are passed to buildImageUrl as the caption.
        return null;
    }

    @Override
    File getFile(String title) {
        // Each title names a file in the press image store, which is used for local display and as
        // the download fallback.
        return StorageManager.INSTANCE.getPressFile(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.default_menu_add_note) {
            // Notes on a release use the info URI host with the release id.
            callbacks.handleUri(GuideUriBuilder.typedUri(pressInfo.getId(), EyeGuideCFApp.getInstance().uriHostInfo));
            return true;
        } else if (item.getItemId() == R.id.default_menu_share) {
            shareCompany(pressInfo);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getShareFileName() {
        // Same naming pattern as the brand screen, but with the dbi_ prefix and the release key.
        return "dbi_" + pressInfo.getKey() + "_" + AppUtils.currentTimestamp() + ".jpg";
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // Set before loadData so that addLogoView can choose the captioned download.
        captionEnabled = true;
        rootView = inflater.inflate(R.layout.fragment_press_info, container, false);
        // Kept for loadData, which builds the contact entry with it.
        this.inflater = inflater;
        logoView = (ImageView) rootView.findViewById(R.id.press_details_logo_iv);
        favoriteButton = (Button) rootView.findViewById(R.id.press_info_title);
        summaryView = favoriteButton;
        subtitleView = (TextView) rootView.findViewById(R.id.press_info_subtitle);

        webView = (WebView) rootView.findViewById(R.id.press_info_info);
        companyContainer = (LinearLayout) rootView.findViewById(R.id.press_info_details_company_container);
        companyLayout = (LinearLayout) rootView.findViewById(R.id.press_info_details_company);
        companyTitleView = (TextView) rootView.findViewById(R.id.press_info_details_company_title);
        companyLogoView = (ImageView) rootView.findViewById(R.id.press_info_details_company_logo);
        personContainer = (LinearLayout) rootView.findViewById(R.id.press_info_details_person_container);
        // Both containers must be set here, before loadData calls fillLogos.
        firstLogoContainer = (LinearLayout) rootView.findViewById(R.id.press_info_logo_container_first);
        logoContainer = (LinearLayout) rootView.findViewById(R.id.press_info_logo_container);

        headerView = (TextView) rootView.findViewById(R.id.notes_view);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.notes_container);
        gallery = (EyeGuideCFGallery) rootView.findViewById(R.id.picture_notes_gallery);
        galleryContainer = (LinearLayout) rootView.findViewById(R.id.picture_notes_container);
        // Taps on the company block reach onClick, which opens the company.
        companyLayout.setOnClickListener(this);

           // Deferred so the keyboard is hidden after the view has been returned.
           new Handler().post(hideKeyboardRunnable);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        return rootView;
    }

    private void showPressImage() {
            // The whole images string is used as the file name here, not a single split entry.
            String image = pressInfo.getImages();
            // Only a release with an image name looks up the file; the image is shown in the logo
            // view only if that file exists.
            if (image != null) {
                File file = StorageManager.INSTANCE.getPressFile(image);
                if (file != null) {
                    super.showImage(logoView, file);
                }
            }
    }

    @Override
    protected boolean shouldPreload() {
        // Switches preloading on; doPreload is where pressInfo and its company and contact are
        // loaded.
        return true;
    }

    @Override
    protected boolean shouldShowProgress() {
        return true;
    }

}
