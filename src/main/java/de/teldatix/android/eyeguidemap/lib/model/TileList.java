package de.teldatix.android.eyeguidemap.lib.model;

import java.util.List;

/**
 * the graph a simulated walk runs over
 */
public class TileList extends DefaultItemList {

    /**
     * Adds nothing to DefaultItemList; only the type differs.
     */
    public TileList(List<MapItem> items) {
        super(items);
    }
}
