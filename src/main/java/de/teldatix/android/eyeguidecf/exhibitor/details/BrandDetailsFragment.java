/*
 * Shows one brand's details. createContentView binds the layout and loads the brand from the
 * database using the id in the fragment's URI. loadData later fills the logo, favourite title,
 * picture gallery, HTML info, contact link buttons, contact icon and linked company. onClick sends
 * taps on those views to intents or dialogs, and the options menu adds notes or shares the brand.
 * Every method except getSplashId reads the shared brand field without a null check.
 */
package de.teldatix.android.eyeguidecf.exhibitor.details;

import android.content.Intent;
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

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.database.DatabaseManager;
import de.teldatix.android.eyeguidecf.data.model.BrandItem;
import de.teldatix.android.eyeguidecf.data.model.Company2;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUtils;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;
import de.teldatix.android.eyeguidecf.util.IntentFactory;
import de.teldatix.android.eyeguidecf.util.UriFragmentRouter;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;
import de.teldatix.android.eyeguidecf.views.handlers.ImageItemClickListener;

import java.io.File;

public class BrandDetailsFragment extends DetailFragment implements View.OnClickListener {

    /**
     * Set in createContentView; getSplashId is the only member that checks it for null.
     */
    private BrandItem brand;
    private ImageView logoView;
    private ImageView addContactView;
    /**
     * Assigned in loadData from setLinkButton; onClick identifies the tapped view by comparing it
     * against these references.
     */
    private Button webButton, addressButton, phoneButton, mobileButton, faxButton, emailButton;
    /**
     * Both menu actions use brand, so they rely on createContentView having loaded it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.default_menu_add_note) {
            // Notes are addressed by the brand id under the brand URI host.
            callbacks.handleUri(GuideUriBuilder.typedUri(brand.getId(), EyeGuideCFApp.getInstance().uriHostBrand));
            return true;
        }else if (item.getItemId() == R.id.default_menu_share) {
                shareCompany(brand);
                return true;
            }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getShareFileName() {
        // The name is the prefix dbm_, then the brand key, then the current timestamp, ending in
        // .jpg.
        return "dbm_" + brand.getKey() + "_" + AppUtils.currentTimestamp() + ".jpg";
    }
    @Override
    protected void loadData() {
        // This only shows the brand logo when a local file for it exists.
        showBrandLogo();
        // The title button doubles as the favourite toggle; passing this routes its taps to
        // onClick.
        setFavoriteButtonLegacy(brand.getTitle(), brand, this);

        gallery.setLongClickable(true);
        gallery.setOnItemClickListener(new ImageItemClickListener());
        gallery.setOnDataChangedListener(new EyeGuideCFGallery.OnDataChangedListener() {

            @Override
            public void onDataChanged() {
                // The gallery section is shown only while its adapter holds at least one picture,
                // and is hidden again if the adapter empties.
                if (gallery.getAdapter().getCount() > 0)
                    galleryContainer.setVisibility(View.VISIBLE);
                else
                    galleryContainer.setVisibility(View.GONE);
            }
        });

        loadCompany(brand);
        loadCompanyGallery(brand);
        loadHtmlContent(brand.getInfo(), R.id.brand_details_info_container);

        // Each returned button is kept so onClick can match it. The address button opens a maps
        // dialog; the others open a link or build a mail, dial or fax intent.
        webButton = setLinkButton(brand.getWeb(), R.id.brand_details_webbt, this);
        emailButton = setLinkButton(brand.getEmail(), R.id.brand_details_emailbt, this);
        addressButton = setLinkButton(brand.getAddressLine(), R.id.brand_details_addressbt, this);
        phoneButton = setLinkButton(brand.getPhone(), R.id.brand_details_phonebt, this);
        mobileButton = setLinkButton(brand.getMobile(), R.id.brand_details_mobilebt, this);
        faxButton = setLinkButton(brand.getFax(), R.id.brand_details_faxbt, this);

        // The add-contact icon and the address block both appear only for a non-empty address
        // line.
        if (!TextUtils.isEmpty(brand.getAddressLine())) {
            addContactView.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(brand.getAddressLine())) {
            rootView.findViewById(R.id.brand_details_address_container).setVisibility(View.VISIBLE);
        }

        // The linked-company section appears only when the brand names a company id; its logo is
        // loaded through the app's image cache.
        if (!TextUtils.isEmpty(brand.getCompanyId())) {
            LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.brand_details_companies_container);
            layout.setVisibility(View.VISIBLE);

            String text = null;
            Company2 gc = DatabaseManager.INSTANCE.findFirm(brand.getCompanyId());
            TextView textView = (TextView) rootView.findViewById(R.id.brand_details_company_title);
            text = gc.getTitle();
            textView.setText(text);

            String image = gc.getLogo();
            // The company logo view is made visible only when both the file and its bitmap are
            // found.
            File file = StorageManager.INSTANCE.getLogoFile(image);
            if (file != null) {
                EyeGuideCFApp app = EyeGuideCFApp.getInstance();
                Bitmap bitmap = app.getImageCache().loadBitmap(file);
                if (bitmap != null) {
                    BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
                    ImageView image1 = (ImageView) rootView.findViewById(R.id.brand_details_company_logo);
                    image1.setVisibility(View.VISIBLE);
                    image1.setImageDrawable(bd);
                }
            }
            // Tapping anywhere in the section routes to the company's URI, with the id read from
            // brand at tap time.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.handleUri(GuideUriBuilder.companyUri(brand.getCompanyId()));
                }
            });
        }
    }

    @Override
    protected String getSplashId() {
        // Falls back to the brand splash id only when the base caption is empty and the brand is
        // already loaded.
        String caption = super.getSplashId();
        if (brand != null && TextUtils.isEmpty(caption)) {
            return brand.getSplashId();
        }
        return caption;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // These assignments fill inherited fields for the web content, favourite title, notes
        // header, notes list and picture gallery.
        rootView = inflater.inflate(R.layout.fragment_brand_details, container, false);
        webView = (WebView) rootView.findViewById(R.id.brand_details_companyinfo);
        logoView = (ImageView) rootView.findViewById(R.id.brand_details_logo_iv);
        favoriteButton = (Button) rootView.findViewById(R.id.brand_details_title);
        // The title button also serves as the summary view.
        summaryView = favoriteButton;
        addContactView = (ImageView) rootView.findViewById(R.id.brand_details_add_contact);

        headerView = (TextView) rootView.findViewById(R.id.notes_view);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.notes_container);
        gallery = (EyeGuideCFGallery) rootView.findViewById(R.id.picture_notes_gallery);
        galleryContainer = (LinearLayout) rootView.findViewById(R.id.picture_notes_container);

        // The search text comes from the q query parameter and may be null.
        String id = UriFragmentRouter.getId(uri);
        searchText = uri.getQueryParameter("q");
        // The brand is loaded here rather than in doPreload, which is left empty, so loadData and
        // the handlers depend on this step.
        brand = DatabaseManager.INSTANCE.findBrand(id);
        applyTitleFromUri(uri);
        // The inherited company field refers to the same brand object.
        company = brand;
        // Tracking is skipped when noTracking is set, and any exception it throws is logged so
        // that view creation still finishes.
        if (!noTracking) {
            try {
                AnalyticsTracker.getInstance().trackItemViewLegacy(brand);
            } catch (Exception ex) {
                AppLog.log(ex);
            }
        }
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addContactView.setOnClickListener(this);

           // Posting defers hiding the keyboard to a later pass of this thread's message loop,
           // after the view has been returned.
           new Handler().post(hideKeyboardRunnable);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Stays null for the favourite button or an unmatched view; launchIntent receives it
        // either way.
        Intent intent = null;
        // A favourite tap flips the stored state and passes it on before notifying the callbacks.
        // Web and address taps are handled on the spot and return early; the other branches build
        // an intent for launchIntent.
        if (v.equals(favoriteButton)) {
            updateFavoriteStatusLegacy(brand, brand.toggleFavourite());
            callbacks.onFavouritesChanged();
        } else if (v.equals(webButton)) {
            openUri(brand.getWeb());
            return;
        } else if (v.equals(emailButton)) {
            intent = mailIntent(brand.getEmail());
        } else if (v.equals(addressButton)) {
            showMapsDialog(brand.getAddressLine());
            return;
        } else if (v.equals(phoneButton)) {
            intent = phoneIntent(brand.getPhone());
        } else if (v.equals(mobileButton)) {
            intent = phoneIntent(brand.getMobile());
        } else if (v.equals(faxButton)) {
            intent = faxIntent(brand.getFax());
        } else if (v.equals(addContactView)) {
            // The contact intent is built from the whole brand item.
            intent = IntentFactory.createContactIntent(brand);
        }
        launchIntent(intent);

    }

    private void showBrandLogo() {
            String image = brand.getLogo();
            // Brand logos come from the brand file store, while the company logo in loadData uses
            // the logo store.
            File file = StorageManager.INSTANCE.getBrandFile(image);
            if (file != null) {
                super.showImage(logoView, file);
            }
    }

    @Override
    protected boolean shouldPreload() {
        // Preloading is switched on even though doPreload is empty, because the brand is already
        // loaded in createContentView.
        return true;
    }

    @Override
    protected boolean shouldShowProgress() {
        return true;
    }

    /**
     * Left empty because createContentView already loads the brand.
     */
    @Override
    protected void doPreload() {
    }
}
