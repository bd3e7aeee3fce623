/*
 * A map point with title, description, icon, priority, coordinates and radius zones. isInside
 * tests a location against the zones, and getPixelPoint converts the coordinates to floorplan
 * pixels through GeoBounds, caching the result per map id.
 */
package de.teldatix.android.eyeguidemap.lib.map;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;

import java.util.List;

/**
 * marker on the map
 */
public class MapMarker {


    private String title;
    private String description;
    private Bitmap icon;
    private List<RadiusZone> zones;
    private boolean enabled;
    private double longitude;
    private double latitude;
    private int priority;
    private String cachedKey;
    /**
     * The pixel point cached by getPixelPoint, valid for the map id held in cachedKey.
     */
    private Point cachedPoint;

    /**
     * check location whether it lays inside the markers radius
     */
    public boolean isInside(Location mLastLocation) {

        // A null location is never inside. Otherwise the first zone whose center is strictly
        // closer than its radius in meters makes the result true.
        if (mLastLocation != null) {
            for (RadiusZone zone : zones) {
                float[] results = new float[3];
                Location.distanceBetween(zone.getLatitude(), zone.getLongitude(), mLastLocation.getLatitude(), mLastLocation.getLongitude(), results);
                if (results[0] < zone.getRadius()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Location getLocation() {
        // Builds a new Location on each call from the stored coordinates.
        Location l = new Location("provider");
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        return l;
    }

    public int getPriority() {
        return priority;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * return cached pixel point of the marker inside the floorplan
     */
    public Point getPixelPoint(String mapId, GeoBounds maxBounds, int width, int heigth, float floorplanMapRotation) {
        // The cache is keyed by map id only, so a call with another size or rotation for the same
        // id returns the earlier point. cachedKey is checked only once cachedPoint exists, so its
        // initial null is never dereferenced.
        if(cachedPoint ==null || !cachedKey.equals(mapId)) {
            cachedPoint = maxBounds.toPixel(getLocation(), width, heigth, floorplanMapRotation);
            cachedKey = mapId;
        }
        return cachedPoint;
    }

    public Bitmap getIcon() {
        return icon;
    }

    /**
     * class to represent and check different zones of the marker
     */
    private class RadiusZone {


        private double latitude;
        private double longitude;
        private int radius;

        public RadiusZone() {
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public int getRadius() {
            return radius;
        }

    }
}
