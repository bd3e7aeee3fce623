package de.teldatix.android.eyeguidemap.lib.util;

/**
 * math helpers of the map library
 */
public final class GeoMath {

    private GeoMath() {
    }

    public static int clamp(int value, int min, int max) {
        // If min exceeds max, min is returned.
        return Math.max(min, Math.min(max, value));
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * the largest n with 2^n <= value, e.g. 4 for 20 and -2 for 0.3
     */
    public static int floorLog2(float value) {
        // For normal positive floats this is floor(log2). For 0 it gives -127.
        return Math.getExponent(value);
    }

    /**
     * Turns the point {lat, lon} in place about center {lat, lon} by the given degrees, clockwise
     * like a bearing. Longitudes are scaled by the cosine of the center latitude, so the turn keeps
     * distances on a small area.
     */
    public static void shiftPoint(double[] point, double[] center, double degrees) {
        double rad = Math.toRadians(degrees);
        // Only for centres off the poles: at ±90° cosLat is 0 and the last step divides by it.
        double cosLat = Math.cos(Math.toRadians(center[0]));
        double dx = (point[1] - center[1]) * cosLat;
        double dy = point[0] - center[0];
        // x points east and y north. For example, at 90° a point due north of the centre moves due
        // east.
        double x = dx * Math.cos(rad) + dy * Math.sin(rad);
        double y = -dx * Math.sin(rad) + dy * Math.cos(rad);
        point[0] = center[0] + y;
        point[1] = center[1] + x / cosLat;
    }
}
