/*
 * Shows the details of one job. createContentView looks up the views, reads the id from the
 * fragment's uri, loads the Job through EntityLoader and records an item view. loadData then fills
 * in the logo, favourite button, notes gallery, an HTML info block built from the job's optional
 * fields, a web link button and a company row. doPreload does nothing, so createContentView is the
 * only place that sets the job, and every later method needs that call to have run first.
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
import android.view.View.OnClickListener;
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
import de.teldatix.android.eyeguidecf.guide2015.data.model.EntityLoader;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.jobs.Job;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUtils;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;
import de.teldatix.android.eyeguidecf.util.UriFragmentRouter;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;
import de.teldatix.android.eyeguidecf.views.handlers.ImageItemClickListener;

import java.io.File;

public class JobDetailsFragment extends DetailFragment implements OnClickListener {

    /**
     * Set once in createContentView from the uri id and used afterwards without a null check, so
     * the click, menu and share paths all depend on that lookup having found a job.
     */
    private Job job;
    private ImageView logoView;
    /**
     * Stays null when the job has no url; onClick then compares against null with equals, which
     * never matches, so the link branch cannot fire.
     */
    private Button webLinkButton;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The note action hands a uri typed with the jobs host and the job id to the host's
        // callbacks, which then handle the navigation.
        if (item.getItemId() == R.id.default_menu_add_note) {
            callbacks.handleUri(GuideUriBuilder.typedUri(job.getId(), EyeGuideCFApp.getInstance().uriHostJobs));
        } else if (item.getItemId() == R.id.default_menu_share) {
            shareLecture(job);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected String getShareFileName() {
        // For a job with code A12 this gives "dbj_A12_" followed by the current timestamp and
        // ".jpg".
        return "dbj_" + job.getCode() + "_" + AppUtils.currentTimestamp() + ".jpg";
    }

    @Override
    protected void loadData() {

        loadLogo();

        setFavoriteButton(job.getName(), job, this);

        // The data-changed listener is registered before the gallery is loaded below.
        gallery.setLongClickable(true);
        gallery.setOnItemClickListener(new ImageItemClickListener());
        gallery.setOnDataChangedListener(new EyeGuideCFGallery.OnDataChangedListener() {
            @Override
            public void onDataChanged() {
                // The container is shown only while the adapter holds at least one picture and is
                // hidden at zero, so an empty gallery takes no space.
                if (gallery.getAdapter().getCount() > 0) {
                    galleryContainer.setVisibility(View.VISIBLE);
                } else {
                    galleryContainer.setVisibility(View.GONE);
                }
            }
        });

        loadGuideText(job);
        loadGuideGallery(job);

        // Each present field appends one paragraph with a bold label and its value. For example, a
        // job with only the location "Berlin" yields a single paragraph with the location label, a
        // line break and "Berlin".
        String infoStr = "";

        if (!TextUtils.isEmpty(job.getLocation())) {
            infoStr += String.format("<p><strong>%s</strong><br/>%s</p>", getString(R.string.job_location_text), job.getLocation());
        }
        // A real salary wins. The negotiable text is used only when the salary is empty and flag 2
        // is set; with neither, no salary paragraph is added.
        if (!TextUtils.isEmpty(job.getSalary())) {
            infoStr += String.format("<p><strong>%s</strong><br/>%s</p>", getString(R.string.job_salary_text), job.getSalary());
        } else if (job.hasFlag(2)) {
            infoStr += String.format("<p><strong>%s</strong><br/>%s</p>", getString(R.string.job_salary_text), getString(R.string.job_salary_negotiable_text));
        }
        // Same fallback pattern: a start date is formatted through AppUtils.formatDate, otherwise
        // flag 1 selects the immediately text.
        if (job.getStartDate() != null) {
            infoStr += String.format("<p><strong>%s</strong><br/>%s</p>", getString(R.string.job_entry_date_text), AppUtils.formatDate(job.getStartDate()));
        } else if (job.hasFlag(1)) {
            infoStr += String.format("<p><strong>%s</strong><br/>%s</p>", getString(R.string.job_entry_date_text), getString(R.string.job_entry_date_immediately_text));
        }
        if (!TextUtils.isEmpty(job.getCachedDescription())) {
            infoStr += String.format("<p><strong>%s</strong><br/>%s</p>", getString(R.string.job_level_text), job.getCachedDescription());
        }
        if (!TextUtils.isEmpty(job.getCachedContact())) {
            infoStr += String.format("<p><strong>%s</strong><br/>%s</p>", getString(R.string.job_contract_type_text), job.getCachedContact());
        }
        // The free info text is appended as is, without a label, after all labelled paragraphs.
        if (!TextUtils.isEmpty(job.getInfo())) {
            infoStr += job.getInfo();
        }

        // When every field is empty, infoStr is still passed on, as an empty string.
        loadHtmlContent(infoStr, R.id.job_details_info_container);

        if (!TextUtils.isEmpty(job.getUrl())) {
            webLinkButton = setLinkButton(getString(R.string.job_web_link_text), R.id.job_details_webbt, this);
        }

        // The company block is built only for a non-empty company id; otherwise its container
        // keeps the visibility set in the layout.
        if (!TextUtils.isEmpty(job.getCompanyId())) {

            LinearLayout companiesContainer = (LinearLayout) rootView.findViewById(R.id.job_details_companies_container);
            companiesContainer.setVisibility(View.VISIBLE);
            final Exhibitor company = job.getCompany();

            TextView textView = (TextView) rootView.findViewById(R.id.job_details_company_title);
            textView.setText(company.getName4());

            File logoFile = StorageManager.INSTANCE.getLogoFile(company.getLogo());

            // The company logo appears only when both the file lookup and the image cache return
            // non-null; otherwise the logo view keeps its layout state.
            if (logoFile != null) {
                Bitmap bitmap = EyeGuideCFApp.getInstance().getImageCache().getBitmap(logoFile);
                if (bitmap != null) {
                    BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);

                    ImageView imageView = (ImageView) rootView.findViewById(R.id.job_details_company_logo);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(d);
                }
            }

            // Tapping the company row navigates by company id, not by the company object loaded
            // above.
            companiesContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.handleUri(GuideUriBuilder.companyUri(job.getCompanyId()));
                }
            });
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are looked up here before the job is loaded, so loadData can rely on every
        // field.
        rootView = inflater.inflate(R.layout.fragment_job_details, container, false);

        webView = (WebView) rootView.findViewById(R.id.job_details_info);
        logoView = (ImageView) rootView.findViewById(R.id.job_details_logo_iv);
        favoriteButton = (Button) rootView.findViewById(R.id.job_details_title);
        summaryView = favoriteButton;
        headerView = (TextView) rootView.findViewById(R.id.notes_view);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.notes_container);
        gallery = (EyeGuideCFGallery) rootView.findViewById(R.id.picture_notes_gallery);
        galleryContainer = (LinearLayout) rootView.findViewById(R.id.picture_notes_container);

        // The entity id comes from the fragment uri, and its "q" query parameter is kept as the
        // search text.
        String id = UriFragmentRouter.getId(uri);
        searchText = uri.getQueryParameter("q");
        job = EntityLoader.getJob(id);

        applyTitleFromUri(uri);
        // Points the base class's lecture field at this job, so inherited code that works on it
        // acts on the job.
        lecture = job;

        // Tracking is skipped when noTracking is set. Any tracker exception is only logged, so
        // analytics failures never stop the view from being built.
        if (!this.noTracking) {
            try {
                AnalyticsTracker.getInstance().trackItemView(job);
            } catch (Exception e) {
                AppLog.logError(e);
            }
        }

        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Posting defers the keyboard hiding until after the current message on this thread's
        // looper, i.e. after the view has been returned.
        new Handler().post(hideKeyboardRunnable);

        return rootView;
    }

    @Override
    public void onClick(View clickedView) {

        // toggleFavourite returns the new status, which updateFavoriteStatus applies; the host is
        // told afterwards so it can refresh its favourites.
        if (clickedView.equals(favoriteButton)) {
            updateFavoriteStatus(job, job.toggleFavourite());
            callbacks.onFavouritesChanged();
        } else if (clickedView.equals(webLinkButton)) {
            openUri(job.getUrl());
        }
    }

    @Override
    protected void doPreload() {
        // Do nothing
    }

    /**
     * Looks the logo up among the job files; a null file leaves the logo view untouched.
     */
    private void loadLogo() {
        File logoFile = StorageManager.INSTANCE.getJobFile(job.getLogo());
        if (logoFile != null) {
            showImage(logoView, logoFile);
        }
    }

    @Override
    protected String getSplashId() {
        return "";
    }

    @Override
    protected boolean shouldPreload() {
        return true;
    }

    @Override
    protected boolean shouldShowProgress() {
        return true;
    }
}
