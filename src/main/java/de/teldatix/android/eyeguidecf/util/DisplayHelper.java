package de.teldatix.android.eyeguidecf.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;

import java.io.File;

/**
 * Screen size, density and orientation of the device, read from the app's resources.
 */
public final class DisplayHelper {

    private DisplayHelper() {
    }

    private static Resources getResources() {
        // Needs the application instance to exist before any method here is called.
        return EyeGuideCFApp.getInstance().getResources();
    }

    /**
     * Large and extra large screens (tablets, about 7 inches and more).
     */
    public static boolean isLargeScreen() {
        // screenLayout packs several fields. The mask keeps only the size, whose constants rise
        // from small to xlarge.
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    public static int getDensityDpi() {
        return getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * The density that decoded pictures are scaled to: the screen's.
     */
    public static int getTargetDensity() {
        return getDensityDpi();
    }

    public static float getScreenDiagonalInches() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Pixels over dots per inch give inches per side, and the diagonal is the hypotenuse: 3 by
        // 4 inches gives 5.
        float width = metrics.widthPixels / metrics.xdpi;
        float height = metrics.heightPixels / metrics.ydpi;
        return (float) Math.sqrt(width * width + height * height);
    }

    /**
     * A relative icon path (the icon names of the guide) is looked up in the pictures folder; a
     * name that matches no file there comes back unchanged.
     */
    public static String getIconPath(String path) {
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(StorageManager.INSTANCE.getPicturesDir(), path);
        }
        // A missing file comes back as the path passed in, not the resolved one, so the result
        // alone does not prove the file exists.
        return file.exists() ? file.getAbsolutePath() : path;
    }
}
