/*
 * Shows an image file as a view background, scaled and cropped to the view's measured size. A
 * single Runnable does the work. onSizeChanged records the size and reposts it,
 * startBackgroundLoad posts it, and cancelBackgroundLoad removes pending posts. The runnable first
 * tries a stored scaled file of matching width, then an app-wide bitmap cache keyed by file name
 * and view size. Otherwise it decodes the file, takes a scale factor from scaleType and a crop
 * offset from the two alignment fields, then shows the result and caches it.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.util.AppUtils;

import lib.common.text.Strings;

import java.io.File;

/**
 * The Handler is created in the constructor without a Looper argument, so the loader runs on the
 * constructing thread's looper. Decoding and scaling therefore happen on that thread, not on a
 * worker.
 */
public class BackgroundImageView extends ImageView
{
    /**
     * Defaults to false, so every log call guarded by it is skipped while it stays false; the
     * unguarded size logs still run.
     */
    private static boolean DEBUG;

    enum HorizontalAlign
    {
        START_X,
        CENTER_X,
        END_X
    }

    enum VerticalAlign
    {
        START_Y,
        CENTER_Y,
        END_Y
    }

    enum ScaleType
    {
        FIT_XY,
        CROP_AUTO,
        FIT_X,
        FIT_Y,
        FIT_COMPLETE
    }

    /**
     * With the defaults, an image is scaled to the view's width and aligned to the bottom when it
     * is taller than the view.
     */
    private ScaleType scaleType = ScaleType.FIT_X;
    private HorizontalAlign horizontalAlign = HorizontalAlign.CENTER_X;
    private VerticalAlign verticalAlign = VerticalAlign.END_Y;

    /**
     * Zero until onSizeChanged accepts a size; the loader does nothing while either dimension is
     * below 1.
     */
    int viewWidth;
    int viewHeight;
    private String imagePath;
    private boolean loaded;
    private Handler handler;
    /**
     * Built from the file name plus view size, so the same image at another view size is cached
     * separately.
     */
    String cacheKey;
    long startTime;

    /**
     * Each run either returns early, leaving the current image, or sets a bitmap and caches it
     * under cacheKey. If it is posted before layout, it exits on the size check, and the later
     * onSizeChanged posts it again.
     */
    private final Runnable backgroundLoader = new Runnable()
    {
        public void run()
        {
            if (DEBUG)
                AppLog.log("backloader " + (System.currentTimeMillis() - startTime));
            if (Strings.isEmpty(imagePath))
            {
                if (DEBUG)
                    AppLog.log(getClass().getSimpleName() + " setBackground imagePath empty");
                return;
            }

            if (viewHeight < 1 || viewWidth < 1)
            {
                return;
            }

            // check for cached version with suitable width
            File file = AppUtils.findScaledImage(imagePath, viewWidth);

            if (file == null)
            {
                file = AppUtils.findFile(imagePath);
            }

            if (DEBUG)
                AppLog.log("get bgfile " + (System.currentTimeMillis() - startTime));

            if (file == null)
            {
                if (DEBUG)
                    AppLog.log("bgFile null, return");
                return;
            }

            // The key uses the chosen file's name, so a scaled variant and the full file get
            // different entries.
            cacheKey = file.getName() + "_" + viewWidth + "_" + viewHeight;

            Bitmap bitmap = EyeGuideCFApp.getInstance().getCachedBitmap(cacheKey);

            if (DEBUG)
                AppLog.log("get bitmap from cache " + (System.currentTimeMillis() - startTime));

            if (bitmap == null)
            {
                Bitmap finalBitmap = null;
                final Bitmap loadBitmap;
                BitmapFactory.Options options = null;
                loadBitmap = AppUtils.loadCachedBitmap(file, options);

                if (DEBUG)
                    AppLog.log("get new bitmap " + (System.currentTimeMillis() - startTime));

                if (loadBitmap == null)
                {
                    if (DEBUG)
                        AppLog.log(getClass().getSimpleName() + " setBackground failed: bitmap null");
                    return;
                }

                // the loaded bitmap is used as is when no transformation applies or one fails
                finalBitmap = loadBitmap;

                // Ratios of view size to bitmap size, for example view 1000x800 and bitmap
                // 2000x1000 give scaleW 0.5 and scaleH 0.8.
                final float scaleW = (float) viewWidth / loadBitmap.getWidth();
                final float scaleH = (float) viewHeight / loadBitmap.getHeight();
                final float scaleTarget;

                if (DEBUG)
                    AppLog.log("viewWidth " + viewWidth + " viewHeight " + viewHeight);

                switch (scaleType)
                {
                    case CROP_AUTO:
                    {
                        // The larger ratio covers the whole view and the excess is cropped; 0.8 in
                        // the example above.
                        scaleTarget = Math.max(scaleW, scaleH);
                        break;
                    }
                    case FIT_XY:
                    {
                        // scales to the view's size, but does not keep aspect ratio
                        scaleTarget = Math.min(scaleW, scaleH);
                        break;
                    }

                    case FIT_COMPLETE:
                    {
                        scaleTarget = Math.min(scaleW, scaleH);
                        break;
                    }
                    case FIT_X:
                        scaleTarget = scaleW;
                        break;
                    case FIT_Y:
                        scaleTarget = scaleH;
                        break;
                    default:
                        scaleTarget = 1.0f;
                        break;
                }

                // The second switch has no CROP_AUTO case, so cropping is done by rewriting the
                // field to FIT_Y or FIT_X. The field keeps that value for later runs. When both
                // ratios are equal, the first test wins and gives FIT_Y.
                if (scaleType == ScaleType.CROP_AUTO && scaleTarget == scaleH)
                {
                    scaleType = ScaleType.FIT_Y;
                }
                if (scaleType == ScaleType.CROP_AUTO && scaleTarget == scaleW)
                {
                    scaleType = ScaleType.FIT_X;
                }

                if (DEBUG)
                    AppLog.log("scale width " + scaleW + " scale height " + scaleH);

                // Source pixels beyond what the view can show at scaleTarget. For CROP_AUTO in the
                // example, diffH = 1000 - round(800/0.8) = 0 and diffW = 2000 - round(1000/0.8) =
                // 750. A negative value means the image is smaller than the view on that axis and
                // is clamped to 0 below.
                final int diffH = loadBitmap.getHeight() - Math.round(viewHeight / scaleTarget);
                final int diffW = loadBitmap.getWidth() - Math.round(viewWidth / scaleTarget);

                if (DEBUG)
                    AppLog.log("diff width " + diffW + " diff height " + diffH);

                final int totalDiffH = Math.max(0, diffH);
                final int totalDiffW = Math.max(0, diffW);
                try
                {
                    if (DEBUG)
                        AppLog.log("crop and scale bitmap " + (System.currentTimeMillis() - startTime));
                    // Alignment factors place the crop window within the excess: 0 keeps the
                    // start, 0.5 the middle, 1 the end. With CENTER_X and 750 excess pixels,
                    // offsetX = round(375) = 375.
                    float horizontalFactor = 0.0F;

                    switch (horizontalAlign)
                    {
                        case START_X:
                        {
                            horizontalFactor = 0.0f;
                            break;
                        }
                        case CENTER_X:
                        {
                            horizontalFactor = 0.5f;
                            break;
                        }
                        case END_X:
                        {
                            horizontalFactor = 1f;
                        }
                    }

                    float verticalFactor = 0.0F;

                    switch (verticalAlign)
                    {
                        case START_Y:
                        {
                            verticalFactor = 0.0f;
                            break;
                        }
                        case CENTER_Y:
                        {
                            verticalFactor = 0.5f;
                            break;
                        }
                        case END_Y:
                        {
                            verticalFactor = 1f;
                        }
                    }

                    final int offsetX = Math.round(totalDiffW * horizontalFactor);
                    final int offsetY = Math.round(totalDiffH * verticalFactor);

                    if (DEBUG)
                        AppLog.log("offsetX " + offsetX + " offsetY " + offsetY);

                    AppLog.log("bitmap width " + loadBitmap.getWidth() + " bitmap height " + loadBitmap.getHeight());

                    // Only FIT_XY, FIT_COMPLETE, FIT_X and FIT_Y transform the bitmap; the default
                    // leaves the decoded bitmap as it is.
                    switch (scaleType)
                    {

                        case FIT_XY:
                        {
                            finalBitmap = Bitmap.createScaledBitmap(loadBitmap, viewWidth, viewHeight, true);

                            break;
                        }

                        case FIT_COMPLETE:
                        {
                            // Keeps the aspect ratio at the smaller ratio, so the result fits
                            // inside the view, possibly smaller on one axis.
                            finalBitmap = Bitmap.createScaledBitmap(loadBitmap, Math.round(loadBitmap.getWidth() * scaleTarget), Math.round(loadBitmap.getHeight() * scaleTarget), true);
                            break;
                        }
                        case FIT_X:
                        {
                            // In the FIT_X example (scaleTarget 0.5), diffW is 0 and diffH is
                            // -600, clamped to 0. No crop happens, and the full 2000x1000 bitmap
                            // is then scaled to 1000x500.
                            if ((offsetX != 0) || (offsetY != 0) || (totalDiffW != 0) || (totalDiffH != 0))
                            {
                                finalBitmap = Bitmap.createBitmap(loadBitmap, offsetX, offsetY, loadBitmap.getWidth() - totalDiffW, loadBitmap.getHeight() - totalDiffH);
                            }
                            else
                            {
                                finalBitmap = loadBitmap;
                            }

                            AppLog.log("bitmap width " + finalBitmap.getWidth() + " bitmap height " + finalBitmap.getHeight());

                            // The width is forced to exactly viewWidth, while the height follows
                            // scaleTarget.
                            if (finalBitmap.getWidth() != viewWidth || scaleTarget != 1.0)
                            {
                                finalBitmap = Bitmap.createScaledBitmap(finalBitmap, viewWidth, Math.round(finalBitmap.getHeight() * scaleTarget), true);
                            }

                            break;
                        }
                        case FIT_Y:
                        {
                            // The crop always runs here. In the CROP_AUTO example it keeps x 375
                            // to 1625 of the 2000-pixel width, which is then scaled to
                            // round(1250*0.8) = 1000 by 800.
                            finalBitmap = Bitmap.createBitmap(loadBitmap, offsetX, offsetY, loadBitmap.getWidth() - totalDiffW, loadBitmap.getHeight() - totalDiffH);

                            AppLog.log("bitmap width " + finalBitmap.getWidth() + " bitmap height " + finalBitmap.getHeight());

                            finalBitmap = Bitmap.createScaledBitmap(finalBitmap, Math.round(finalBitmap.getWidth() * scaleTarget), viewHeight, true);
                            break;
                        }

                        default:
                            break;
                    }

                    AppLog.log("bitmap width " + finalBitmap.getWidth() + " bitmap height " + finalBitmap.getHeight());
                    bitmap = finalBitmap;
                }
                catch (OutOfMemoryError e)
                {
                    if (DEBUG)
                        AppLog.logError(getClass().getSimpleName() + " OUT OF MEMORY ERROR");
                }
                catch (Exception e)
                {
                    if (DEBUG)
                        AppLog.log(e);
                    bitmap = finalBitmap;
                }
            }
            else
            {
                if (DEBUG)
                    AppLog.log(getClass().getSimpleName() + " get bitmap cached");
            }

            if (bitmap != null)
            {
                BackgroundImageView.this.setImageBitmap(bitmap);
                // Also runs on a cache hit, putting the same bitmap back under the same key.
                EyeGuideCFApp.getInstance().cacheBitmap(cacheKey, bitmap);
                if (DEBUG)
                    AppLog.log("set Background end " + (System.currentTimeMillis() - startTime));
                loaded = true;
            }

        }
    };

    public BackgroundImageView(Context context, String path)
    {
        super(context);
        this.imagePath = path;
        this.handler = new Handler();
        if (DEBUG)
            AppLog.log("EyeImageView constructor");
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh)
    {
        // Resizes to the same size, to zero, or above 10000 pixels on either side are ignored, so
        // no reload is queued for them.
        super.onSizeChanged(w, h, oldw, oldh);
        if (viewWidth == w && viewHeight == h)
            return;

        if (w == 0 || h == 0)
            return;

        if (h > 10000 || w > 10000)
            return;

        loaded = false;
        viewHeight = h;
        viewWidth = w;

        // Removing before posting keeps at most one pending load per size change.
        handler.removeCallbacks(backgroundLoader);
        handler.post(backgroundLoader);

    }

    public void startBackgroundLoad()
    {
        if (DEBUG)
            AppLog.log("start backloader " + (System.currentTimeMillis() - startTime));
        // The log above reports the time since the previous start, because startTime is reset only
        // after it. The post does not remove earlier pending posts, so repeated calls can queue
        // the loader more than once.
        startTime = System.currentTimeMillis();
        handler.post(backgroundLoader);
    }

    public void cancelBackgroundLoad()
    {
        if (DEBUG)
            AppLog.log("cancel backloader " + (System.currentTimeMillis() - startTime));
        // Only removes queued runs; a run already executing on the handler's thread completes.
        handler.removeCallbacks(backgroundLoader);
    }
}
