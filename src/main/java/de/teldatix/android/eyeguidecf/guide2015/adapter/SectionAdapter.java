/*
 * Backs a sectioned list view with a flat list of entities. Each row's view and type come from a
 * list item factory, while section headers and their start positions are supplied from outside.
 * View types reported by the factory are remapped to dense ids in the order they first appear.
 */
package de.teldatix.android.eyeguidecf.guide2015.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.view.ListCell;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.ListItemFactory;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.ListItemViewFactory;

import java.util.Arrays;
import java.util.List;

public class SectionAdapter extends BaseAdapter implements SectionIndexer {

    protected ListItemFactory viewFactory;
    protected List<Entity> items;
    protected int viewTypeCount;
    protected ListCell[] sections;
    protected Integer[] sectionPositions;

    private Integer nextViewType;
    private final Integer[] viewTypes;

    public SectionAdapter(final ListItemFactory viewFactory, final List<Entity> items, int typeCount) {
        this(viewFactory, items, typeCount, null, null);
    }

    public SectionAdapter(final ListItemFactory viewFactory, final List<Entity> items, int typeCount, final ListCell[] sections, final Integer[] sectionPositions) {
        this.items = items;
        this.viewTypeCount = typeCount;
        this.sections = sections;
        this.sectionPositions = sectionPositions;
        // A null factory falls back to ListItemViewFactory.
        this.viewFactory = viewFactory == null ? new ListItemViewFactory() : viewFactory;
        // One slot per factory view type; null means that type has not been seen yet.
        this.viewTypes = new Integer[this.viewFactory.getViewTypeCount()];
        Arrays.fill(this.viewTypes, null);
        this.nextViewType = 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change when items move; this is why hasStableIds
        // returns false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, final View view, final ViewGroup parent) {
        return this.viewFactory.getView(this.items.get(position), view, parent).getItemView();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: if the factory reports type 3 first and type 1 second, they become 0 and 1. The
        // number of distinct types seen must stay below getViewTypeCount, which returns the
        // typeCount given to the constructor.
        int viewType = this.viewFactory.getViewType(this.items.get(position));
        if (this.viewTypes[viewType] == null) {
            this.viewTypes[viewType] = this.nextViewType;
            this.nextViewType++;
        }
        return this.viewTypes[viewType];
    }

    @Override
    public int getViewTypeCount() {
        return this.viewTypeCount;
    }

    @Override
    public boolean isEmpty() {
        // A type count below one also counts as empty.
        return this.items == null || this.items.isEmpty() || this.viewTypeCount < 1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position maps to section 0 here; EditableAdapter overrides this with a search over
        // sectionPositions.
        return 0;
    }

    @Override
    public Object[] getSections() {
        return this.sections;
    }

    @Override
    public int getPositionForSection(int section) {
        // Returns -1 when no positions were given or the section index is out of range.
        return this.sectionPositions != null && section >= 0 && section < this.sectionPositions.length ? this.sectionPositions[section] : -1;
    }
}
