/*
 * Placeholder controller that ControllerFactory returns when a theme cannot be found: it shows an
 * empty list with a no-result message and ignores every change request. load only notifies the
 * listener, getCurrentResult always returns null, and the remaining methods return empty strings,
 * nulls or neutral values.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;
import android.view.Menu;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.SectionAdapter;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;

final class NullGuideController implements GuideController {
    ControllerListener listener;

    public NullGuideController(ControllerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void load() {
        // Announces DEFAULT mode and then a data change, so the screen redraws into its empty
        // state without any task running.
        if (listener != null) {
            listener.onModeChanged(GuideController.FilterMode.DEFAULT);
            listener.onDataChanged();
        }
    }

    @Override public String getHeader() { return ""; }
    @Override public String getAnalyticsName() { return ""; }
    @Override public String getTitle() { return ""; }
    @Override public String getSubtitle() { return ""; }
    @Override public String getFooter() { return ""; }
    @Override public int getPosition() { return -1; }
    @Override public void cancelTask() {}
    @Override public void restoreState(String savedState) {}
    /**
     * A single NONE mode, so sort cycling has nothing to switch to.
     */
    @Override public SortOrder[] getSortModes() { return new SortOrder[] { SortOrder.NONE }; }
    @Override public SortOrder getNextSortMode() { return SortOrder.NONE; }
    @Override public void cycleSortMode() {}
    @Override public FilterState getData() { return null; }
    @Override public void setData(FilterState data) {}
    @Override public SectionAdapter getCurrentResult() { return null; }
    @Override public void clearAlphaFilter() {}
    @Override public void setAlphaFilter(String filter) {}
    @Override public String getAlphaFilter() { return ""; }
    /**
     * Uses the no-search-result text even without a filter, unlike AbstractGuideController.
     */
    @Override public String getEmptyMessage() { return EyeGuideCFApp.getInstance().getString(R.string.search_no_result); }
    /**
     * Returns an empty string, whereas AbstractGuideController returns null when saving fails.
     */
    @Override public String saveState() { return ""; }
    @Override public boolean handleSelection(String menuId) { return false; }
    @Override public void prepareMenu(Menu menu) {}
    @Override public Uri getUriFor(Entity entity) { return null; }
    @Override public Uri getUriAt(int position) { return null; }
    @Override public Class getTargetClass() { return null; }

}
