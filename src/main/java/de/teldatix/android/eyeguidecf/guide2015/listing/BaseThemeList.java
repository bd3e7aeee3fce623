/*
 * Ties a Theme to the listing base. Both constructors pass it to BaseCategoryPage and also keep it
 * for subclasses. createLoader delegates to the subclass's createQuery, and the first load starts
 * from an empty FilterState.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.Section;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionListener;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;

import java.util.List;

/**
 * Base for the lists of one theme: the subclass builds the sorted sections in createQuery, and
 * the section callbacks do nothing unless it overrides them.
 */
public abstract class BaseThemeList extends BaseCategoryPage implements SectionListener {
    /**
     * Kept here as a Theme so a subclass's createQuery can use it directly.
     */
    protected final Theme theme;

    public BaseThemeList(final Theme theme, final Uri uri, final ControllerListener listener) {
        super(theme, uri, listener);
        this.theme = theme;
    }

    /**
     * Like the constructor above, but also passes a starting sort order to the base.
     */
    public BaseThemeList(final Theme theme, final Uri uri, final ControllerListener listener, SortOrder sort) {
        super(theme, uri, listener, sort);
        this.theme = theme;
    }

    protected abstract SortBuilder createQuery(FilterState filter, SortOrder sortOrder, String key) throws Exception;

    @Override
    protected SectionCache createLoader(FilterState filter, SortOrder sortOrder, String key) throws Exception {
        // The SortBuilder from createQuery is returned as the SectionCache, so the subclass's
        // query is itself the loader.
        return createQuery(filter, sortOrder, key);
    }

    /**
     * No filter is preset, so the first load lists the whole theme.
     */
    @Override
    protected FilterState queryData() {
        return new FilterState();
    }

    @Override
    public int getPosition() {
        return -1;
    }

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
