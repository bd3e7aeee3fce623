/*
 * One stop of a computed route. It wraps a map-element node and adds route data: distance, bearing
 * and an optional label. Id, code, uuid and name all come from the wrapped node, and isLocal is
 * fixed at false.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.query.routing;

import de.teldatix.android.eyeguidecf.guide2015.booth.MapElement;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;

public final  class RouteStop implements Entity {
    /**
     * RouteFinder.buildPath sets this to the path length still left to the goal, and smoothPath
     * compares it between neighbours.
     */
    double distance;
    float bearing;
    final MapElement node;
    String label;

    /**
     * A new stop starts with distance 0 and bearing 0.
     */
    protected RouteStop(MapElement node) {
        this(node, 0, 0);
    }

    protected RouteStop(MapElement node, double distance, float bearing)  {
        this.node = node;
        this.distance = distance;
        this.bearing = bearing;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }


    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public MapElement getNode() {
        return node;
    }

    @Override
    public String getId() {
        return this.node.getId();
    }

    @Override
    public String getCode() {
        return this.node.getCode();
    }

    @Override
    public String getUuid() {
        return this.node.getUuid();
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public String getName() {
        return this.node.getName();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Builds a new stop over node.duplicate() with the same distance and bearing; the label is not
     * carried over.
     */
    public Entity createCopy() {
        return new RouteStop((MapElement)this.node.duplicate(), this.distance, this.bearing);
    }
}
