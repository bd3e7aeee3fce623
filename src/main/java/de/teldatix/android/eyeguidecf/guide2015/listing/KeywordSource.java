/*
 * Lists brands. createLoader hands off to createSearchQuery, which wraps a BrandQueryLoader in a
 * SortBuilder with the requested sort order and ignores the filter state and text filter. The
 * brand query takes no arguments, so the URI given to the constructor only reaches the superclass.
 * A Brand row resolves to its brand URI, and other entities give null. The subtitle, analytics
 * name and footer are null.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.brand.Brand;
import de.teldatix.android.eyeguidecf.guide2015.brand.BrandQueryLoader;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import org.json.JSONObject;

final class KeywordSource extends AbstractGuideController {
    public KeywordSource(Uri uri, ControllerListener listener) {
        super(uri, listener);
    }

    protected SortBuilder createSearchQuery(FilterState data, SortOrder sort, String filter) throws Exception {
        SortBuilder builder = new SortBuilder(false);
        // Apart from the sort order every query is the same, since no constructor or filter value
        // reaches the loader.
        builder.addSort(new BrandQueryLoader(), sort, true);
        return builder;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public Class getTargetClass() {
        return Brand.class;
    }

    @Override
    protected SectionCache createLoader(FilterState data, SortOrder sort, String filter) throws Exception {
        return createSearchQuery(data, sort, filter);
    }

    @Override
    protected void writeExtraState(JSONObject o) {
    }

    @Override
    protected void readExtraState(JSONObject o) {
    }

    @Override
    protected FilterState queryData() {
        // This list has no default filter state.
        return null;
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
    public boolean isLoading() {
        return false;
    }

    @Override
    public int getPosition() {
        return -1;
    }

    @Override
    public Uri getUriFor(Entity entity) {
        // Brand URIs are built from the entity code.
        if (entity instanceof Brand)
            return GuideUriBuilder.brandUri(entity.getCode());
        return null;
    }

    @Override
    public String getAnalyticsName() {
        return null;
    }

    @Override
    public String getFooter() {
        return null;
    }
}
