/*
 * Contract between a listing screen and the object that loads, sorts, text-filters and saves its
 * list, and maps entries to URIs for navigation.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;
import android.view.Menu;

import de.teldatix.android.eyeguidecf.guide2015.adapter.SectionAdapter;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;

public interface GuideController {
    /**
     * In the shown implementations, DEFAULT is announced when a full load starts, and ALPHA_FILTER
     * when a text filter runs over data already loaded.
     */
    enum FilterMode {
        DEFAULT,
        ALPHA_FILTER
    }

    boolean isLoading();

    void onResume();

    void onPause();

    void load();

    String getHeader();

    String getTitle();

    String getAnalyticsName();

    String getSubtitle();

    String getFooter();

    int getPosition();

    void cancelTask();

    void restoreState(String savedState);

    SortOrder[] getSortModes();

    SortOrder getNextSortMode();

    void cycleSortMode();

    FilterState getData();

    void setData(FilterState data);

    SectionAdapter getCurrentResult();

    void clearAlphaFilter();

    void setAlphaFilter(String filter);

    String getAlphaFilter();

    String getEmptyMessage();

    String saveState();

    boolean handleSelection(String menuId);

    void prepareMenu(Menu menu);

    Uri getUriFor(Entity entity);

    Uri getUriAt(int i);

    Class getTargetClass();
}
