/*
 * A graph item at a latitude and longitude. Its name serves as id, instance id and name, and its
 * label is also returned as artist. The fields are protected and there is a no-argument
 * constructor, so a subclass can fill them in after construction.
 */
package de.teldatix.android.eyeguidemap.lib.model;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * An item of the map graph at a geographic position. name identifies it, label names its map and
 * index holds its type.
 */
public class Place implements MapItem {

    protected String name;
    protected String label;
    protected double latitude;
    protected double longitude;
    protected int index;
    private final List<GraphEdge> listeners = new ArrayList<>();

    /**
     * Leaves every field at its default, so getId returns null until a subclass sets name.
     */
    protected Place() {
    }

    public Place(String name, double latitude, double longitude, int index, String label) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.index = index;
        this.label = label;
    }

    @Override
    public String getId() {
        return name;
    }

    /**
     * Returns the same value as getId and getName.
     */
    public String getInstanceId() {
        return name;
    }

    /**
     * Returns the label.
     */
    public String getArtist() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public List<GraphEdge> getListeners() {
        return listeners;
    }

    public Location toLocation() {
        // The name becomes the Location's provider, and only latitude and longitude are set on it.
        Location location = new Location(name);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
