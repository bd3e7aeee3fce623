package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.Section;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionListener;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;

import java.util.List;

/**
 * Base for the list of one owner id (a theme or a company), with no filter state; whether the
 * filter bar shows is fixed when it is built.
 */
public abstract class BaseThemePage extends BaseListController implements SectionListener {
    /**
     * Owner id whose entries this page lists; fixed for the page's lifetime.
     */
    protected final String themeId;
    protected final boolean filterEnabled;

    public BaseThemePage(final String themeId, final boolean filterEnabled, final Uri uri, final ControllerListener listener) {
        super(uri, listener);
        this.themeId = themeId;
        this.filterEnabled = filterEnabled;
    }

    /**
     * Reports filterEnabled, which is set in the constructor, so the answer never changes for one
     * page.
     */
    @Override
    public boolean isLoading() {
        return filterEnabled;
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
