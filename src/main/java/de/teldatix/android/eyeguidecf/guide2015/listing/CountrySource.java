/*
 * Lists the exhibitors linked to one country. The country id comes from the routing URI when the
 * controller is built. createLoader hands off to createSearchQuery, which wraps a
 * LicenseExhibitorQuery for that country in a SortBuilder with the sort order it is given; the
 * filter state and text filter arguments are not read. Which sort modes are offered depends on an
 * app config flag, and an Exhibitor row resolves to its company URI.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.LicenseExhibitorQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;
import de.teldatix.android.eyeguidecf.util.UriFragmentRouter;

import org.json.JSONObject;

final class CountrySource extends AbstractGuideController {
    /**
     * Read once in the constructor and fixed for the life of the controller; it is the only input
     * that changes what the query returns.
     */
    final String country;

    public CountrySource(Uri uri, ControllerListener listener) {
        super(uri, listener);
        country = UriFragmentRouter.getId(uri);
    }

    protected SortBuilder createSearchQuery(FilterState data, SortOrder sort, String filter) throws Exception {
        return new SortBuilder(false)
                .addSort(new LicenseExhibitorQuery(country), sort, true);
    }

    @Override
    public SortOrder[] getSortModes() {
        // The flag defaults to false when the config has no such key, so only two modes are
        // offered unless the flag is set.
        boolean sortByCountryEnabled = EyeGuideCFApp.getInstance().getConfig().getBoolean("sortByCountryEnabled", false);
        SortOrder[] result;
        // Example: with the flag set the result is {AppSettings.sortOrder, HALL_AND_S_ORDER,
        // COUNTRY}; without it the COUNTRY entry is left off and the length is 2.
        if (sortByCountryEnabled) {
            result = new SortOrder[3];
            result[0] = AppSettings.sortOrder;
            result[1] = SortOrder.HALL_AND_S_ORDER;
            result[2] = SortOrder.COUNTRY;
        } else {
            result = new SortOrder[2];
            result[0] = AppSettings.sortOrder;
            result[1] = SortOrder.HALL_AND_S_ORDER;
        }
        return result;
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public Class getTargetClass() {
        return Exhibitor.class;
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
    public boolean isLoading() {
        return false;
    }

    @Override
    public String getHeader() {
        return EyeGuideCFApp.getInstance().getString(R.string.search_text);
    }

    @Override
    public String getAnalyticsName() {
        return "";
    }

    @Override
    public String getFooter() {
        return "";
    }

    @Override
    public Uri getUriFor(Entity entity) {
        // Only Exhibitor entities map to a URI, which is built from their code; any other entity
        // type yields null.
        if (entity instanceof Exhibitor)
            return GuideUriBuilder.companyUri(entity.getCode());
        return null;
    }

    @Override
    public int getPosition() {
        return -1;
    }
}
