/*
 * Builds rows of images, each with optional text beneath, from three index-aligned string arrays
 * that a subclass supplies. fillLogos walks the titles and puts each image either in a separate
 * first container or in the main container, and addLogoView inflates one caption view per title.
 * When captions are enabled and a base URL is given, a view is filled from a file downloaded
 * through Glide; otherwise it is filled from the local file that getFile returns. Both paths end
 * in decodeImage. Subclasses must assign both containers before fillLogos runs.
 */
package de.teldatix.android.eyeguidecf.exhibitor.details;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.util.DisplayHelper;

import java.io.File;

public abstract class BaseCaptionFragment extends DetailFragment {
    /**
     * Assigned by the subclass; when fillLogos is called with singlePicture, this holds the first
     * image on its own.
     */
    protected LinearLayout firstLogoContainer;
    protected LinearLayout logoContainer;
    /**
     * Stays false unless a subclass sets it; together with a non-empty getCaptionBaseUrl it
     * selects the Glide download in addLogoView.
     */
    protected boolean captionEnabled = false;

    protected void fillLogos(boolean singlePicture) {
        String[] a = getTitles();
        String[] b = getSubtitles();
        String[] c = getCaptions();
        if (a != null) {
            // with singlePicture the first image goes into its own container
            int maxCount = a.length;
            // Example: three titles with singlePicture give maxCount 2, one image for the first
            // container and two for the main one; without singlePicture maxCount is 3.
            if (singlePicture) {
                maxCount = a.length - 1;
            }

            // Views are built only when something is missing. On a repeat call with the main
            // container already at maxCount, the loop breaks at its first title, so no duplicates
            // appear. Without singlePicture the first container stays empty, so this test passes
            // on every call and relies on that break.
            if (firstLogoContainer.getChildCount() == 0 || logoContainer.getChildCount() != maxCount) {

                // A partly filled main container is cleared and rebuilt from scratch; the first
                // container is never cleared here.
                if (logoContainer.getChildCount() != 0 && logoContainer.getChildCount() != maxCount) {
                    logoContainer.removeAllViews();
                }

                for (int i = 0; i < a.length; i++) {
                    String title = a[i];
                    // The subtitle and caption arrays may be shorter than the titles or null;
                    // missing positions become null.
                    String subtitle = (b != null && i < b.length) ? b[i] : null;
                    String caption = (c != null && i < c.length) ? c[i] : null;

                    // Null titles are skipped and add no view.
                    if (title != null) {

                        // Only index 0 can go to the first container, and only while that
                        // container is empty.
                        if (i == 0 && singlePicture && firstLogoContainer.getChildCount() == 0) {
                            addLogoView(firstLogoContainer, title, subtitle, caption);
                        } else if (logoContainer.getChildCount() != maxCount) {
                            addLogoView(logoContainer, title, subtitle, caption);
                        } else
                            break;
                    }
                }
            }
        }
    }

    /**
     * Titles, subtitles and captions are read by position, so entry i of each belongs to the same
     * image; null means there are no images.
     */
    abstract String[] getTitles();

    abstract String[] getSubtitles();

    abstract String[] getCaptions();

    /**
     * Maps a title to the local image file, which is used when no download is made or when the
     * download fails.
     */
    abstract File getFile(String title);

    /**
     * Returning null, as here, keeps addLogoView on the local file.
     */
    protected String getCaptionBaseUrl() {
        return null;
    }

    protected void addLogoView(LinearLayout ll, String title, String subtitle, String caption) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.image_caption, ll, false);
        ll.addView(v);
        ll.setVisibility(View.VISIBLE);
        ProgressBar progressBar = (ProgressBar) ll.findViewById(R.id.progressbar);
        // mutate gives this drawable its own state, so the colour filter does not tint other
        // progress bars that share the same drawable resource.
        Drawable d = progressBar.getIndeterminateDrawable().mutate();
        d.setColorFilter(ContextCompat.getColor(getContext(), R.color.primary_color), PorterDuff.Mode.SRC_IN);
        progressBar.setProgressDrawable(d);
        File file = getFile(title);
        String captionBaseUrl = getCaptionBaseUrl();
        // Remote loading needs three things: captions enabled, a base URL, and that URL non-empty.
        // Otherwise the local file is decoded at once.
        if (captionEnabled && captionBaseUrl != null && captionBaseUrl.length() > 0) {
            loadCaptionedImage(v, captionBaseUrl, title, subtitle, caption, file);
        } else
            setImage(v, file, subtitle);

    }

    protected void loadCaptionedImage(final View v, final String captionBaseUrl, final String title, final String description, final String caption, final File file) {
        // downloadOnly fetches the URL into a File instead of decoding it, so decodeImage can
        // apply its own density scaling.
        Glide.with(this)
                .downloadOnly()
                .load(buildImageUrl(title, captionBaseUrl, caption))
                .into(new com.bumptech.glide.request.target.SimpleTarget<File>() {
                    @Override
                    public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                        // The downloaded file is decoded as a 320 dpi source, the same as a local
                        // image in setImage.
                        setImageDefault(v, resource, description);
                        v.findViewById(R.id.progressbar).setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        // Only the spinner is hidden here; any image already set stays in place.
                        v.findViewById(R.id.progressbar).setVisibility(View.GONE);
                    }

                    // The fallback decodes the local file as a 160 dpi source, so it is drawn
                    // twice as large as a 320 dpi image: on a 480 dpi screen the scale is 3
                    // instead of 1.5.
                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // fall back to the local file
                        decodeImage(v, file, description, 160);
                        v.findViewById(R.id.progressbar).setVisibility(View.GONE);
                    }
                });

    }

    void setImage(final View v, final File file, final String description) {
        setImageDefault(v, file, description);
        // The spinner is hidden even when decodeImage did nothing because the file was null.
        v.findViewById(R.id.progressbar).setVisibility(View.GONE);
    }

    void setImageDefault(final View v, final File file, final String description) {
        decodeImage(v, file, description, 320);
    }

    void decodeImage(View v, File file, String description, int density) {
        if (file != null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inScaled set, the bitmap is resized by inTargetDensity / inDensity; a 480
                // dpi screen with density 320 gives a factor of 1.5.
                options.inTargetDensity = DisplayHelper.getDensityDpi();
                options.inScaled = true;
                options.inDensity = density;
                Bitmap bitmap = BitmapFactory
                        .decodeFile(file.getAbsolutePath(), options);
                ImageView image = (ImageView) v.findViewById(R.id.image_caption_image);
                // A file that cannot be decoded leaves the image view unchanged.
                if (bitmap != null)
                    image.setImageBitmap(bitmap);

                TextView text = (TextView) v.findViewById(R.id.image_caption_text);
                // An empty or null description hides the text view rather than showing blank text.
                if (!TextUtils.isEmpty(description)) {
                    text.setText(description);
                } else {
                    text.setVisibility(View.GONE);
                }
            } catch (OutOfMemoryError e) {
                AppLog.log(e);
            }
        }
    }
}
