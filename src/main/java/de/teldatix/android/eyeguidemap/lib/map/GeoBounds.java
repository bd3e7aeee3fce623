/*
 * Holds a latitude/longitude rectangle for a map image. It tests whether a point lies inside it
 * and maps a location to pixel coordinates, optionally after rotating the point about the
 * rectangle's center through GeoMath.shiftPoint.
 */
package de.teldatix.android.eyeguidemap.lib.map;

import android.graphics.Point;
import android.location.Location;

import de.teldatix.android.eyeguidemap.lib.util.GeoMath;

/**
 * Represents the geographical bounds of a map
 */
public class GeoBounds {
    private final double minLatitude;
    private final double minLongitude;
    private final double maxLatitude;
    private final double maxLongitude;
    /**
     * Set when the given max latitude is below the min latitude. Range checks then swap the
     * bounds, and toPixel flips y.
     */
    private boolean swapped = false;

    public GeoBounds(double minLongitude, double minLatitude, double maxLongitude, double maxLatitude) {
        this.minLongitude = minLongitude;
        this.minLatitude = minLatitude;
        this.maxLongitude = maxLongitude;
        this.maxLatitude = maxLatitude;
        if (maxLatitude < minLatitude) {
            swapped = true;
        }

    }

    public boolean contains(Location p, Float map_rotation) {
        return !(p == null) && contains(p.getLatitude(), p.getLongitude(), map_rotation);
    }

    public boolean contains(double lat, double lon, Float map_rotation) {

        // Normalizes the latitudes so the range check below always runs from the smaller to the
        // larger.
        double minLatSafe = minLatitude;
        double maxLanSafe = maxLatitude;
        if (swapped) {
            minLatSafe = maxLatitude;
            maxLanSafe = minLatitude;
        }

        double[] user = new double[]{lat, lon};
        // A null or zero rotation skips the shift; otherwise the point is moved in place about the
        // rectangle's center, and the result is read back from the array.
        if (map_rotation != null && map_rotation != 0) {
            double[] c = new double[]{minLatSafe + (getLatSpan() / 2), minLongitude + (getLonSpan() / 2)};

            GeoMath.shiftPoint(user, c, map_rotation);
            lat = user[0];
            lon = user[1];
        }
        //check if point is inside the maps rectangle after rotating it into the maps coordinatsystem
        return (lat >= minLatSafe) && (lat <= maxLanSafe) && (lon >= minLongitude) && (lon <= maxLongitude);
    }

    public Point toPixel(Location mylocation, int mapWidth, int mapHeight, Float map_rotation) {
        Point p = null;
        if (mylocation != null) {
            double minLatSafe = minLatitude;
            double maxLanSafe = maxLatitude;
            if (swapped) {
                minLatSafe = maxLatitude;
                maxLanSafe = minLatitude;
            }

            double lat = mylocation.getLatitude();
            double lon = mylocation.getLongitude();

            if (map_rotation != null && map_rotation != 0) {
                double[] user = new double[]{lat, lon};
                double[] c = new double[]{minLatSafe + (getLatSpan() / 2), minLongitude + (getLonSpan() / 2)};

                GeoMath.shiftPoint(user, c, map_rotation);
                lat = user[0];
                lon = user[1];
            }

            // Example: latitudes 10 to 20 with lat 12 give latProz 0.2. Unswapped, y = 0.2 ×
            // height; built with min 20 and max 10 (swapped), y = height − 0.2 × height = 0.8 ×
            // height.
            double latProz = (lat - Math.min(minLatSafe, maxLanSafe)) / getLatSpan();
            double lonProz = (lon - minLongitude) / getLonSpan();
            double x = lonProz * mapWidth;
            double y = (swapped) ? (mapHeight - (latProz * mapHeight)) : (latProz * mapHeight);
            p = new Point((int) x, (int) y);
        }
        return p;
    }

    public float getWidthMeters() {

        float[] results = new float[3];
        // Measures in meters along the minLatitude edge, from minLongitude to maxLongitude.
        Location.distanceBetween(minLatitude, minLongitude, minLatitude, maxLongitude, results);
        return results[0];
    }

    private double getLonSpan() {
        return (maxLongitude - minLongitude);
    }

    private double getLatSpan() {
        return (Math.abs(minLatitude - maxLatitude));
    }

}
