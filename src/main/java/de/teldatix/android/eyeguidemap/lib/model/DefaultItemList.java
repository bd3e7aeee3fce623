/*
 * Copies the given items into its own list and finds one by a linear search over ids.
 */
package de.teldatix.android.eyeguidemap.lib.model;

import java.util.ArrayList;
import java.util.List;

/**
 * a map graph held in a list
 */
public class DefaultItemList implements ItemList {

    private final List<MapItem> items;

    public DefaultItemList(List<MapItem> items) {
        // Because of the copy, later changes to the caller's list do not reach this one.
        this.items = new ArrayList<>(items);
    }

    @Override
    public List<MapItem> getItems() {
        return items;
    }

    @Override
    public MapItem findByName(String name) {
        for (MapItem item : items) {
            // With duplicate ids the first match wins, a null name gives null, and an item with a
            // null id throws.
            if (item.getId().equals(name)) {
                return item;
            }
        }
        return null;
    }
}
