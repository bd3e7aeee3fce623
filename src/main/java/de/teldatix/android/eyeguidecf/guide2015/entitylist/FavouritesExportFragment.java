/*
 * Prepares a share screen for the guide's favourites: it can send the guide text as plain text, or
 * build a zip export with optional image downscaling and send that. doPreload gathers the text and
 * the total size and count of the existing picture files. createContentView discards any earlier
 * zip and wires the two buttons. loadData reads the views and totals set by those two and offers
 * downscale choices for exports over a megabyte. A zip click either reuses the current zip or
 * starts ExportTask, which builds a new one off the UI thread, mirrors its callbacks in a progress
 * dialog and then calls shareZip.
 */
package de.teldatix.android.eyeguidecf.guide2015.entitylist;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.fragment.BaseFragment;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.guide2015.manager.UiCallback;
import de.teldatix.android.eyeguidecf.util.AppUtils;
import de.teldatix.android.eyeguidecf.util.FileIntentHelper;

import java.io.File;
import java.util.List;

public class FavouritesExportFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Text from SyncManager that is shared as EXTRA_TEXT; when it is empty, both buttons only show
     * a no-data toast.
     */
    String shareText;
    /**
     * Zip built for the current page, or null until ExportTask sets it; shareZip refuses to send
     * while it is null.
     */
    File zipFile;

    View downscaleContainer;
    RadioGroup downscaleGroup;
    /**
     * Sum of the picture files' lengths in bytes, computed in doPreload and used for the downscale
     * threshold and the size labels.
     */
    long totalBytes;
    /**
     * Number of picture files, used as the progress dialog's starting maximum.
     */
    int fileCount;
    /**
     * Radio button id the current zip was built with; -1 means none has been recorded yet.
     */
    int lastCheckedId;

    @Override
    protected void doPreload() {
        shareText = SyncManager.getInstance().getGuideText();
        List<File> files = SyncManager.getInstance().getExistingPicFiles();
        // Reset before summing so a repeated preload does not add to an older total.
        totalBytes = 0;
        for (File file : files) {
            totalBytes += file.length();
        }
        fileCount = files.size();
    }

    /**
     * Fills the resource's format placeholder with the human-readable size, so each label shows
     * its own byte estimate.
     */
    private String formatSizeLabel(@StringRes int resId, long totalBytes) {
        return String.format(EyeGuideCFApp.getInstance().getString(resId), AppUtils.formatFileSize(totalBytes));
    }

    @Override
    protected void loadData() {
        // Only above 1,000,000 bytes are the choices labelled and revealed here; smaller exports
        // leave the container as the layout defines it.
        if (totalBytes > 1000000) { // > 1mb
            RadioButton bigButton = (RadioButton) downscaleGroup.findViewById(R.id.fragment_favourites_export_downscale_large);
            bigButton.setText(formatSizeLabel(R.string.downscale_large_text, totalBytes));

            RadioButton mediumButton = (RadioButton) downscaleGroup.findViewById(R.id.fragment_favourites_export_downscale_medium);
            // The estimates divide by 4 and 16, the squares of the factors 2 and 4 from
            // getDownscaleFactor; for 8,000,000 bytes the labels show 8,000,000, 2,000,000 and
            // 500,000 bytes in formatted form.
            mediumButton.setText(formatSizeLabel(R.string.downscale_medium_text, totalBytes / 4));

            RadioButton smallButton = (RadioButton) downscaleGroup.findViewById(R.id.fragment_favourites_export_downscale_small);
            smallButton.setText(formatSizeLabel(R.string.downscale_small_text, totalBytes / 16));

            // View.animate exists from API 12 on, so older devices show the container without the
            // fade.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                downscaleContainer.setVisibility(View.VISIBLE);
                // Starting from alpha 0 lets the container fade in over 500 ms.
                downscaleContainer.setAlpha(0);
                downscaleContainer.animate().setDuration(500).alpha(1);
            } else {
                downscaleContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any zip from an earlier visit is deleted and forgotten, so the first zip click on this
        // page goes through a new export.
        zipFile = SyncManager.getInstance().getExportZipFile();
        if (zipFile != null && zipFile.exists()) {
            zipFile.delete();
        }
        zipFile = null;
        // No downscale choice is tied to a zip yet.
        lastCheckedId = -1;
        View layout = inflater.inflate(R.layout.fragment_favourites_export, container, false);
        // Without photos, the hint and the zip button use their no-pictures texts.
        if (!EyeGuideCFApp.getInstance().getPhotoEnabled()) {
            TextView hintView = (TextView) layout.findViewById(R.id.fragment_favourites_export_hint_text);
            hintView.setText(getString(R.string.favourites_export_hint_text_no_pics));
            Button shareZipButton = (Button) layout.findViewById(R.id.fragment_favourites_export_share_zip_button);
            shareZipButton.setText(getString(R.string.share_zip_text_no_pics));
        }

        downscaleContainer = layout.findViewById(R.id.fragment_favourites_export_downscale_container);
        downscaleGroup = (RadioGroup) layout.findViewById(R.id.fragment_favourites_export_downscale_group);

        // A non-empty text query parameter on the page URI replaces the hint, including the
        // no-pictures hint set above.
        String text = uri.getQueryParameter("text");
        if (!TextUtils.isEmpty(text)) {
            TextView hintView = (TextView) layout.findViewById(R.id.fragment_favourites_export_hint_text);
            hintView.setText(text);
        }

        layout.findViewById(R.id.fragment_favourites_export_share_text_button).setOnClickListener(this);
        layout.findViewById(R.id.fragment_favourites_export_share_zip_button).setOnClickListener(this);

        return layout;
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
    public boolean isSplashEnabled() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void onCreateMenu(Menu menu) {
    }

    /**
     * Builds the plain-text send intent; shareZip reuses it, so the zip is sent with the same text
     * and subject.
     */
    private Intent createShareIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.setType("text/plain");
        // The subject format is filled with the app name.
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(EyeGuideCFApp.getInstance().getString(R.string.favourites_export_subject),
                EyeGuideCFApp.getInstance().getString(R.string.app_name)));
        return intent;
    }

    // 0 keeps the original image size, 2 and 4 are the chosen downscale factors
    private int getDownscaleFactor() {
        if (downscaleGroup.getVisibility() == View.VISIBLE) {
            if (downscaleGroup.getCheckedRadioButtonId() == R.id.fragment_favourites_export_downscale_medium) {
                return 2;
            } else if (downscaleGroup.getCheckedRadioButtonId() == R.id.fragment_favourites_export_downscale_small) {
                return 4;
            }
        }
        return 0;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    void shareZip() {
        if (zipFile == null) {
            Toast.makeText(getActivity(), getString(R.string.favourites_export_zip_no_data), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = createShareIntent();
            // The zip goes in EXTRA_STREAM with read permission granted, so the chosen app can
            // open it; the type is then switched to application/zip.
            FileIntentHelper.attachFileExtra(intent, getContext(), Intent.EXTRA_STREAM, zipFile, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("application/zip");
            getActivity().startActivity(Intent.createChooser(intent, EyeGuideCFApp.getInstance().getString(R.string.menu_share)));
        }

    }

    @Override
    public void onClick(View view) {
        // Both buttons require share text; without it, neither plain text nor a zip is offered.
        if ((view.getId() == R.id.fragment_favourites_export_share_text_button || view.getId() == R.id.fragment_favourites_export_share_zip_button) && TextUtils.isEmpty(shareText)) {
            Toast.makeText(getActivity(), getString(R.string.favourites_export_no_data), Toast.LENGTH_SHORT).show();
            return;
        }
        switch (view.getId()) {
            case R.id.fragment_favourites_export_share_text_button:
                getActivity().startActivity(Intent.createChooser(createShareIntent(), EyeGuideCFApp.getInstance().getString(R.string.menu_share)));
                break;
            case R.id.fragment_favourites_export_share_zip_button:
                // reuse the existing zip unless another downscale option was chosen
                if (zipFile != null && zipFile.exists() && (downscaleGroup.getVisibility() != View.VISIBLE || lastCheckedId == downscaleGroup.getCheckedRadioButtonId())) {
                    shareZip();
                } else {
                    // Without available storage, the export is not started.
                    if (!AppUtils.checkSdCardAvailable()) {
                        return;
                    }
                    // Recorded before the export, so a later click with the same choice reuses
                    // this zip.
                    lastCheckedId = downscaleGroup.getCheckedRadioButtonId();
                    ProgressDialog dlg = new ProgressDialog(getContext());
                    dlg.setIcon(R.drawable.ic_launcher);
                    dlg.setMessage(getContext().getString(R.string.share_zip_scaling));
                    dlg.setIndeterminate(false);
                    dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // The user can't cancel the dialog; onPostExecute dismisses it when the task
                    // ends.
                    dlg.setCancelable(false);
                    dlg.setProgress(0);
                    // The maximum starts at the picture count; ExportTask may replace it through
                    // onComplete.
                    dlg.setMax(fileCount);

                    ExportTask task = new ExportTask(getContext(), dlg);
                    task.execute();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the export off the UI thread and acts as its UiCallback, turning each callback into
     * publishProgress values that onProgressUpdate tells apart by type: Integer sets the progress,
     * String sets the message, Long resets the progress and sets a new maximum.
     */
    private final class ExportTask extends AsyncTask<Object, Object, Object> implements UiCallback {

        final Context context;
        final ProgressDialog dialog;
        /**
         * Running total of the progress steps reported since the last onComplete.
         */
        int progress;

        public ExportTask(Context context, ProgressDialog dialog) {
            super();
            this.context = context;
            this.dialog = dialog;
            this.progress = 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected Object doInBackground(Object... objects) {
            try {
                // Stores the result in the fragment's zipFile; failures are returned rather than
                // thrown, so onPostExecute on the UI thread can report them.
                zipFile = SyncManager.getInstance().exportGuideZip(getDownscaleFactor(), this);
            } catch (Exception e) {
                return e;
            }
            return zipFile;
        }

        @Override
        public void onRetry(int millis) {
            // The wait in milliseconds is published as an Integer, so it is shown as the bar's
            // progress value.
            publishProgress(millis);
        }

        @Override
        public void onProgress(int percent) {
            // Steps accumulate: three calls with 5 leave the bar at 15.
            this.progress += percent;
            publishProgress(this.progress);
        }

        @Override
        public void showMessage(@StringRes int resid) {
            publishProgress(context.getString(resid));
        }

        // a Long update resets the progress and sets the new maximum
        @Override
        public void onComplete(int count) {
            progress = 0;
            // Cast to long so the boxed value is a Long and is not taken for an Integer progress
            // update.
            publishProgress((long) count);
        }

        @Override
        protected void onProgressUpdate(Object... msgs) {
            super.onProgressUpdate(msgs);
            for (Object msg : msgs)
                if (msg instanceof Integer)
                    dialog.setProgress((int) msg);
                else if (msg instanceof String)
                    dialog.setMessage((String) msg);
                else if (msg instanceof Long) {
                    dialog.setProgress(0);
                    dialog.setMax((int) (long) (Long) msg);
                }
        }

        @Override
        protected void onPostExecute(Object obj) {
            // Dismissed first so it closes whatever the outcome.
            dialog.dismiss();
            // A page that was left or recreated meanwhile has no activity to share from.
            if (getActivity() == null) {
                return;
            }
            // A failure is logged and announced; otherwise shareZip sends the new zip, or shows
            // its no-data toast if the export returned null.
            if (obj != null && obj instanceof Exception) {
                AppLog.logError("Data export failed", (Exception) obj);
                Toast.makeText(getActivity(), getString(R.string.favourites_export_zip_failed), Toast.LENGTH_SHORT).show();
            } else {
                shareZip();
            }
        }
    }



}
