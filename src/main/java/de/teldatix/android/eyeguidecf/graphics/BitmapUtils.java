package de.teldatix.android.eyeguidecf.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the ad pictures (png, jpg, gif). A "stripe" is a picture as wide as the screen, its
 * height scaled by the same factor.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    public static DisplayMetrics getDisplayMetrics() {
        // System metrics describe the whole screen, not this window.
        return Resources.getSystem().getDisplayMetrics();
    }

    /**
     * Decodes at the file's own pixel size; null when the file can't be decoded.
     */
    public static Bitmap loadBitmap(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public static Bitmap loadStripeScaledBitmap(File file) {
        Bitmap bitmap = loadBitmap(file);
        // Null when the file cannot be decoded.
        return bitmap == null ? null : scaleToStripe(bitmap);
    }

    /**
     * The source is recycled when a scaled copy replaces it.
     */
    public static Bitmap scaleToStripe(Bitmap bitmap) {
        Rect bounds = scaleToStripe(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bounds.width(), bounds.height(), true);
        // createScaledBitmap returns the source when the size already matches. Recycling it then
        // would destroy the result.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * For example 320x50 on a 1080 pixel wide screen gives 1080x168.
     */
    public static Rect scaleToStripe(Rect bounds) {
        int width = getDisplayMetrics().widthPixels;
        // Multiplies before dividing to keep precision. Both max(1, ...) calls guard a zero width
        // or height, so the height is at least 1.
        int height = Math.max(1, bounds.height() * width / Math.max(1, bounds.width()));
        return new Rect(0, 0, width, height);
    }

    /**
     * A decoder over the frames of the gif file; a file that can't be read gives a decoder with no
     * frames.
     */
    public static GifDecoder loadGif(File file) {
        // Stays empty when reading fails, so the caller gets a decoder with no frames and no
        // exception.
        byte[] data = new byte[0];
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                // A read may return fewer bytes than the buffer holds. The loop ends only at -1.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                data = out.toByteArray();
            } finally {
                // Closed even when a read fails.
                in.close();
            }
        } catch (IOException e) {
            // Only logged, including a missing file.
            Log.w("BitmapUtils", "cannot read " + file, e);
        }
        GifDecoder decoder = new StandardGifDecoder(new FrameProvider());
        decoder.read(data);
        return decoder;
    }

    /**
     * Gives the decoder new frame bitmaps and buffers; a frame the decoder hands back is recycled.
     */
    private static final class FrameProvider implements GifDecoder.BitmapProvider {
        @NonNull
        @Override
        public Bitmap obtain(int width, int height, @NonNull Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(@NonNull Bitmap bitmap) {
            bitmap.recycle();
        }

        @NonNull
        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        /**
         * Arrays are not pooled; nothing is kept for reuse.
         */
        @Override
        public void release(@NonNull byte[] bytes) {
        }

        @NonNull
        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(@NonNull int[] array) {
        }
    }
}
