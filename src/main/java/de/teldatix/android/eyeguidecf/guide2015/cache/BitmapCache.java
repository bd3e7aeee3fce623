/*
 * Keeps decoded bitmaps in an LRU cache whose capacity is counted in bytes, keyed by a file's
 * absolute path plus an optional maximum size. Synchronous getters look up the key and, on a miss,
 * decode and scale the file with decodeScaled and store the result. loadAsync does the decode on
 * an AsyncTask, then stores the bitmap and runs the callback. getThumbnail, getBitmap(File),
 * put(File, Bitmap) and loadAsync(file, callback) use the thumbnail box computed from the display
 * density in the constructor, so they share entries, while loadBitmap uses the unscaled key.
 */
package de.teldatix.android.eyeguidecf.guide2015.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.util.DisplayHelper;

import java.io.File;

/**
 * Thread-safe Bitmap cache with size measured in bytes.
 * Provides async loading and caching of bitmaps.
 */
public final class BitmapCache extends LruCache<String, Bitmap> {
    /**
     * Default thumbnail size in pixels, derived from 80x60 dp.
     */
    final int thumbWidth;
    final int thumbHeight;

    /**
     * Reports each entry's bytes so the maxByteSize passed to the constructor limits total memory
     * rather than entry count.
     */
    @Override
    protected int sizeOf(String key, Bitmap value) {
        return bitmapByteSize(key, value);
    }

    public BitmapCache(Context ctx, int maxByteSize) {
        super(maxByteSize);

        Resources res = ctx.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // At a density factor of 2.0, 80 dp and 60 dp become a 160x120 pixel thumbnail box; the
        // cast truncates fractional pixels.
        thumbWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, metrics);
        thumbHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, metrics);
    }

    /**
     * Decodes at the file's own pixel size (inScaled off skips density scaling), then scales to
     * fit inside maxWidth x maxHeight keeping the aspect ratio, using the larger of the two
     * ratios. Example: 1600x900 into 160x120 gives ratios 10 and 7.5, so 10, and a 160x90 result.
     * Smaller images are enlarged, since a ratio below 1 makes the division grow them. A zero
     * width or height skips scaling; a file that can't be decoded gives null.
     */
    static Bitmap decodeScaled(File file, int maxWidth, int maxHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        if (bitmap != null && maxWidth != 0 && maxHeight != 0) {
            double scaleHeight = (double) bitmap.getHeight() / (double) maxHeight;
            double scaleWidth = (double) bitmap.getWidth() / (double) maxWidth;
            double scale = Math.max(scaleHeight, scaleWidth);
            Bitmap scaledCopy = Bitmap.createScaledBitmap(bitmap,
                (int) ((double) bitmap.getWidth() / scale),
                (int) ((double) bitmap.getHeight() / scale),
                true);
            // createScaledBitmap can hand back the same bitmap; only when it made a new copy can
            // the full-size original be recycled.
            if (scaledCopy != bitmap) {
                bitmap.recycle();
                bitmap = scaledCopy;
            }
        }
        return bitmap;
    }

    public int bitmapByteSize(String key, Bitmap value) {
        // getAllocationByteCount() is only available from API 19 on
        if (Build.VERSION.SDK_INT >= 19) {
            return value.getAllocationByteCount();
        }

        // Before API 19 the size is estimated from the pixel format: 2 bytes per pixel for RGB_565
        // and 4 for any other or unknown config, so a 160x90 ARGB_8888 bitmap counts as 57,600
        // bytes.
        Bitmap.Config config = value.getConfig();
        int bytesPerPixel = 4;
        if (config != null) {
            if (config == Bitmap.Config.RGB_565) {
                bytesPerPixel = 2;
            }
        }
        return bytesPerPixel * value.getHeight() * value.getWidth();
    }

    /**
     * A zero dimension yields the bare absolute path, matching the unscaled bitmap decodeScaled
     * returns in that case; otherwise the key is like /x/a.png:160x120, so each size of one file
     * is cached separately.
     */
    private String cacheKey(File file, int maxWidth, int maxHeight) {
        if (maxWidth != 0 && maxHeight != 0) {
            return file.getAbsolutePath() + ":" + maxWidth + "x" + maxHeight;
        }
        else {
            return file.getAbsolutePath();
        }
    }

    public Bitmap getThumbnail(File file) {
        return getBitmap(file, thumbWidth, thumbHeight);
    }

    /**
     * Only looks in the cache, under the thumbnail size that loadAsync(file, callback) stores;
     * null when the bitmap has not been loaded yet.
     */
    public Bitmap getBitmap(File file) {
        return get(cacheKey(file, thumbWidth, thumbHeight));
    }

    /**
     * The bitmap at the file's own size, decoded on the calling thread unless it is cached.
     */
    public Bitmap loadBitmap(File file) {
        return getBitmap(file, 0, 0);
    }

    /**
     * On a miss the file is decoded on the calling thread and stored under the same key; a failed
     * decode is not cached, so it is tried again on the next call.
     */
    public Bitmap getBitmap(File file, int maxWidth, int maxHeight) {
        Bitmap bitmap = get(cacheKey(file, maxWidth, maxHeight));
        if (bitmap == null) {
            bitmap = decodeScaled(file, maxWidth, maxHeight);
            if (bitmap != null) {
                put(file, bitmap, maxWidth, maxHeight);
            }
        }
        return bitmap;
    }

    /**
     * Stores under the thumbnail key, where getBitmap(File) and getThumbnail look.
     */
    public void put(File file, Bitmap bitmap) {
        put(file, bitmap, thumbWidth, thumbHeight);
    }

    public void put(File file, Bitmap bitmap, int maxWidth, int maxHeight) {
        put(cacheKey(file, maxWidth, maxHeight), bitmap);
    }

    public void loadAsync(File file, Runnable callback) {
        loadAsync(file, callback, thumbWidth, thumbHeight);
    }

    /**
     * Does not check the cache first, so every call decodes again, and the task's bitmap replaces
     * any entry already under the same key.
     */
    public void loadAsync(File file, Runnable callback, int maxWidth, int maxHeight) {
        AsyncTask task = new LoadBitmapTask(this, file, maxWidth, maxHeight, callback);
        EyeGuideCFApp.getInstance().executeTask(task, new Object[0]);
    }

    /**
     * Keys by the path DisplayHelper returns, with no size suffix, and decodes with default
     * options and no scaling.
     */
    public Bitmap getBitmapFromPath(String filePath) {
        filePath = DisplayHelper.getIconPath(filePath);

        Bitmap bitmap = get(filePath);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap != null) {
                put(filePath, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * An inner class, so cacheKey can be called on the enclosing cache; owner is passed in as well
     * and receives the put.
     */
    private final class LoadBitmapTask extends AsyncTask {
        final BitmapCache owner;
        final File file;
        final int width;
        final int height;
        final Runnable callback;

        public LoadBitmapTask(BitmapCache owner, File file, int width, int height, Runnable runnable) {
            this.owner = owner;
            this.file = file;
            this.width = width;
            this.height = height;
            this.callback = runnable;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return decode(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            cacheAndNotify((Bitmap) o);
        }

        /**
         * OutOfMemoryError is not an Exception, so the outer catch is what turns it into a logged
         * null result too.
         */
        protected Bitmap decode(Object... params) {
            try {
                try {
                    return decodeScaled(file, width, height);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            } catch (OutOfMemoryError error) {
                AppLog.logError(getClass().getSimpleName() + " OUT OF MEMORY ERROR");
            }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground; a null bitmap is neither cached nor
         * reported, so the callback fires only on success.
         */
        protected void cacheAndNotify(Bitmap bitmap) {
            if (bitmap != null) {
                String key = cacheKey(file, width, height);
                AppLog.log("cached: " + file.getName() + " " + width + "x" + height);
                owner.put(key, bitmap);

                if (callback != null) {
                    callback.run();
                }
            }
        }
    }
}
