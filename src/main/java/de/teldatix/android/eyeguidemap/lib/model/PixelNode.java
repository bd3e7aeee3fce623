/*
 * A graph item placed by map pixel x and y instead of latitude and longitude; it is always visible
 * and keeps a mutable edge list that callers fill in.
 */
package de.teldatix.android.eyeguidemap.lib.model;

import java.util.ArrayList;
import java.util.List;

/**
 * an item of the map graph given in map pixels rather than geographic coordinates
 */
public class PixelNode implements MapItem {

    private final String id;
    private final int x;
    private final int y;
    /**
     * getListeners returns this same list, which starts empty, so callers add edges through it.
     */
    private final List<GraphEdge> listeners = new ArrayList<>();

    public PixelNode(String id, int x, int y) {
        this.id = id;
        this.x = x;
        this.y = y;
    }

    @Override
    public String getId() {
        return id;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public List<GraphEdge> getListeners() {
        return listeners;
    }
}
