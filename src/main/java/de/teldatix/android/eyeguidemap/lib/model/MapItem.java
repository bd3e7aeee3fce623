package de.teldatix.android.eyeguidemap.lib.model;

import java.util.List;

/**
 * an item of the map graph
 */
public interface MapItem {

    /**
     * The id that edges and findByName refer to.
     */
    String getId();

    boolean isVisible();

    /**
     * the edges from this item to its neighbours
     */
    List<GraphEdge> getListeners();
}
