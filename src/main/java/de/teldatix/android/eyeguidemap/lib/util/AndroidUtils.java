package de.teldatix.android.eyeguidemap.lib.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.DisplayMetrics;

import java.util.logging.Level;

/**
 * android helpers of the map library
 */
public final class AndroidUtils {

    /**
     * a location this much older than another one counts as outdated
     */
    private static final long TWO_MINUTES = 2 * 60 * 1000;

    private AndroidUtils() {
    }

    /**
     * logs to the listener, if one is set
     */
    public static void log(LogListener logger, String text) {
        if (logger != null) {
            logger.log(Level.INFO, text);
        }
    }

    public static String describeException(Exception e) {
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }

    public static int dpToPx(int dp, DisplayMetrics metrics) {
        // Rounded, not truncated. For example, 3 dp at density 1.5 is 4.5, which gives 5 px.
        return Math.round(dp * metrics.density);
    }

    /**
     * a BitmapDrawable gives its bitmap, other drawables are drawn into a new bitmap of their
     * intrinsic size
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // The drawable's own bitmap is returned, not a copy.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // At least 1×1: drawables without an intrinsic size report -1, and createBitmap rejects
        // sizes below 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Picks the better of a new and the current location: a much newer one wins, a much older one
     * loses; otherwise the more accurate one wins, and a newer one that is not much less accurate.
     */
    public static Location pickBetterLocation(Location location, Location current) {
        // A null current always yields the new location, even when that is null too.
        if (current == null) {
            return location;
        }
        if (location == null) {
            return current;
        }

        // Positive when the new fix is newer. For example, 3 minutes newer gives 180000 ms and
        // wins outright.
        long timeDelta = location.getTime() - current.getTime();
        if (timeDelta > TWO_MINUTES) {
            return location;
        } else if (timeDelta < -TWO_MINUTES) {
            return current;
        }

        // Accuracy is a radius in metres, so a negative delta means the new fix is more accurate.
        float accuracyDelta = location.getAccuracy() - current.getAccuracy();
        // Two null providers count as equal, and equals is never called on null.
        boolean sameProvider = location.getProvider() == null ? current.getProvider() == null
                : location.getProvider().equals(current.getProvider());

        if (accuracyDelta < 0) {
            return location;
        } else if (timeDelta > 0 && accuracyDelta == 0) {
            return location;
        } else if (timeDelta > 0 && accuracyDelta <= 200 && sameProvider) {
            return location;
        }
        return current;
    }
}
