/*
 * Holds one repository's list settings for SectionCache: sort order, grouping position and an
 * optional key provider. Once loaded, it also holds the entity list, which sorting then reorders
 * in place.
 */
package de.teldatix.android.eyeguidecf.guide2015.adapter.sort;

import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;

import java.util.ArrayList;
import java.util.List;

public final class Section {
    private Repository source;
    private SortOrder sortMode;
    /**
     * Grouping applies only when this lies between 0 and the entry count; the default of -1 shows
     * the section without group headers.
     */
    private Integer position;
    protected ArrayList<Entity> entries;
    private SectionListener callback;
    private SectionKeyProvider comparator;

    public Section(Repository source, SortOrder sortMode, Integer position,
            SectionListener callback, SectionKeyProvider comparator) {
        this.source = source;
        this.sortMode = sortMode;
        this.position = position;
        // Entries stay null until SectionCache.getAdapter loads them.
        entries = null;
        this.callback = callback;
        this.comparator = comparator;
    }

    public Section(Repository source) {
        this(source, SortOrder.NONE, SectionCache.defaultSectionId, null, null);
    }

    /**
     * The copy shares source, sort mode, position and key provider but has no entries or callback,
     * so the filtered adapter can give it its own list.
     */
    public Section copy() {
        return new Section(source, sortMode, position, null, comparator);
    }

    public SortOrder getSortMode() {
        return sortMode;
    }

    public void setSortMode(SortOrder sortMode) {
        this.sortMode = sortMode;
    }

    public Repository getSource() {
        return source;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public List<Entity> getEntries() {
        return entries;
    }

    public SectionListener getCallback() {
        return callback;
    }

    public SectionKeyProvider getComparator() {
        return comparator;
    }

    public void setComparator(SectionKeyProvider comparator) {
        this.comparator = comparator;
    }

    protected void setEntries(ArrayList<Entity> entries) {
        this.entries = entries;
    }
}
