package de.teldatix.android.eyeguidemap.lib.model;

import java.util.List;

/**
 * the items of a map graph
 */
public interface ItemList {

    /**
     * The items in list order; findByName returns the first with a matching id.
     */
    List<MapItem> getItems();

    /**
     * @return the item with the id, or null
     */
    MapItem findByName(String name);
}
