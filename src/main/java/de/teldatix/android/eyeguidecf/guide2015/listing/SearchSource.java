/*
 * Lists licenses from a LicenseSqlBuilder. createSearchQuery wraps it in a SortBuilder with the
 * requested sort order and also passes this controller to addSort, but the callbacks the
 * controller implements do nothing. The filter state and text filter are not read. Resolving a row
 * has a side effect: getUriFor records an analytics item view before it returns the license URI.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.Section;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionListener;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.license.License;
import de.teldatix.android.eyeguidecf.guide2015.license.LicenseSqlBuilder;
import de.teldatix.android.eyeguidecf.guide2015.model2.BaseEntity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import java.util.List;

import org.json.JSONObject;

class SearchSource extends AbstractGuideController implements SectionListener {
    public SearchSource(Uri data, ControllerListener listener) {
        super(data, listener);
    }

    @Override
    protected FilterState queryData() {
        return null;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    protected SortBuilder createSearchQuery(FilterState data, SortOrder sort, String filter) throws Exception {
        SortBuilder searchBuilder = new SortBuilder(false);
        // The controller itself goes in as the last argument, and its SectionListener methods
        // below are empty, so loading sections triggers no extra work in this class.
        searchBuilder.addSort(new LicenseSqlBuilder(), sort, true, this);
        return searchBuilder;
    }

    @Override
    public Class getTargetClass() {
        return License.class;
    }

    @Override
    protected SectionCache createLoader(FilterState data, SortOrder sort, String filter) throws Exception {
        return createSearchQuery(data, sort, filter);
    }

    @Override
    protected boolean isRemote() {
        return false;
    }

    @Override
    public String getHeader() {
        return EyeGuideCFApp.getInstance().getString(R.string.search_text);
    }

    @Override
    public Uri getUriFor(Entity entity) {
        if (entity instanceof License) {
            // Tracking runs on every call for a License, so each URI lookup counts as a view
            // whoever calls it.
            AnalyticsTracker.getInstance().trackItemView((BaseEntity) entity);
            // The URI is built from the whole License object, not only from its code.
            return GuideUriBuilder.licenseUri((License) entity);
        }
        return null;
    }

    @Override
    public int getPosition() {
        return -1;
    }

    @Override
    protected void writeExtraState(JSONObject o) {
    }

    @Override
    protected void readExtraState(JSONObject o) {
    }

    @Override
    public String getAnalyticsName() {
        return "";
    }

    @Override
    public String getFooter() {
        return "";
    }

    /**
     * All three SectionListener callbacks are no-ops.
     */
    @Override
    public void onSectionsLoaded(List<Section> sections) {
    }

    @Override
    public void onEntriesGrouped(List<Entity> entries) {
    }

    @Override
    public void onSectionLoaded(Repository repository, List<Entity> section) {
    }

    @Override
    public String getSubtitle() {
        return "";
    }
}
