package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.Section;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionListener;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;

import java.util.List;

/**
 * Base for a table of all entities of one type that a filter state can narrow; the subclass
 * builds the sections in buildLoader.
 */
public abstract class BaseThemeListPage extends BaseListController implements SectionListener {

    public BaseThemeListPage(final Uri uri, final ControllerListener listener) {
        super(uri, listener);
    }

    /**
     * Called for each load with the page's filter state, sort order and search text; the builder
     * it returns produces the sections of the table. Any failure may be thrown to the caller.
     */
    protected abstract SortBuilder buildLoader(FilterState filterState, SortOrder order, String filterText) throws Exception;

    /**
     * Starts with an empty filter state, so the first load lists the whole table.
     */
    @Override
    protected FilterState queryData() {
        return new FilterState();
    }

    /**
     * The section callbacks do nothing here; a subclass overrides the ones it needs.
     */
    @Override
    public void onSectionsLoaded(List<Section> sections) {
    }

    @Override
    public void onSectionLoaded(Repository repository, List<Entity> entries) {
    }

    @Override
    public void onEntriesGrouped(List<Entity> entries) {
    }
}
