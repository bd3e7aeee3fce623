/*
 * Groups stands into TreeSets keyed by map ID, each ordered and de-duplicated by stand ID, and the
 * key "0" also collects every stand added with toAll. addAll and add create a key's set on first
 * use. remove drops a stand from its own map's set and from "0", and deletes a key once its set is
 * empty. getItems hands out the live set, or null for an unknown key.
 */
package de.teldatix.android.eyeguidecf.guide2015.manager;

import de.teldatix.android.eyeguidecf.guide2015.booth.Stand;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * Indexes the stands by map IDs.
 * 0 is the special 'entire area' index.
 */
public final class SortedIndex {
    private final NavigationManager.Mode listener;
    private final HashMap<String, TreeSet<Stand>> setsByKey;
    private final Object tag;
    /**
     * Two stands with equal IDs count as the same element, so adding a second one with the same ID
     * keeps the first.
     */
    private final Comparator<Stand> comparator = new Comparator<Stand>() {
        @Override
        public int compare(Stand lhs, Stand rhs) {
            return compareStands(lhs, rhs);
        }

        public int compareStands(Stand lhs, Stand rhs) {
            return lhs.getId().compareTo(rhs.getId());
        }
    };

    protected SortedIndex(NavigationManager.Mode listener, Object tag) {
        this.listener = listener;
        this.tag = tag;
        setsByKey = new HashMap<>();
    }

    protected SortedIndex(NavigationManager.Mode listener) {
        this(listener, null);
    }

    public boolean hasKey(String mapId) {
        return setsByKey.containsKey(mapId);
    }

    /**
     * Includes "0" when it is present.
     */
    public Integer keyCount() {
        return setsByKey.keySet().size();
    }

    public Iterable<Stand> getItems(String mapId) {
        return setsByKey.get(mapId);
    }

    public Object getTag() {
        return tag;
    }

    /**
     * An empty list still creates the key, so hasKey can be true for a key with no stands.
     */
    protected void addAll(String mapId, List<Stand> standList, boolean toAll) {
        TreeSet<Stand> stands = setsByKey.get(mapId);
        if (stands == null) {
            stands = new TreeSet<>(comparator);
            setsByKey.put(mapId, stands);
        }

        stands.addAll(standList);

        if (toAll) {
            TreeSet<Stand> entireArea = setsByKey.get("0");
            if (entireArea == null) {
                entireArea = new TreeSet<>(comparator);
                setsByKey.put("0", entireArea);
            }
            entireArea.addAll(standList);
        }
    }

    protected void add(String mapId, Stand stand, boolean toAll) {
        if (stand == null) {
            return;
        }
        addAll(mapId, Collections.singletonList(stand), toAll);
    }

    /**
     * The set is found through the stand's own getMapId, so a stand added under another key stays
     * there; matching is by ID, not by identity.
     */
    protected void remove(Stand stand) {
        TreeSet<Stand> stands = setsByKey.get(stand.getMapId());
        if (stands != null) {
            stands.remove(stand);
            if (stands.isEmpty()) {
                setsByKey.remove(stand.getMapId());
            }
        }

        TreeSet<Stand> entireArea = setsByKey.get("0");
        if (entireArea != null) {
            entireArea.remove(stand);
            if (entireArea.isEmpty()) {
                setsByKey.remove("0");
            }
        }
    }
}
