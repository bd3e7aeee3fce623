/*
 * Lists vehicles in one sorted section, drawn from a user filter when one is set and otherwise
 * from the full vehicle table query. Each vehicle links to its page by id, and other entries have
 * no link.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.Vehicle;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.VehicleTableQuery;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

public class ThemeListPage extends BaseThemeListPage {
    public ThemeListPage(final Uri uri, final ControllerListener listener) {
        super(uri, listener);
    }

    @Override
    protected SectionCache createLoader(FilterState filterState, SortOrder order, String filterText) throws Exception {
        return buildLoader(filterState, order, filterText);
    }

    @Override
    protected SortBuilder buildLoader(FilterState filterState, SortOrder order, String filterText) throws Exception {
        SortBuilder builder = new SortBuilder(false);
        // The filter state builds its query for the Vehicle class, so filtered and unfiltered
        // lists share the same order and listener.
        if (!FilterState.isNullOrEmpty(filterState)) {
            builder.addSort(filterState.createFilter(Vehicle.class), order, true, this);
        } else {
            builder.addSort(new VehicleTableQuery(), order, true, this);
        }
        return builder;
    }

    @Override
    public Class getTargetClass() {
        return Vehicle.class;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public Uri getUriFor(final Entity entity) {
        if (!(entity instanceof Vehicle)) {
            return null;
        }
        // Vehicle links are built from the id, not from the code.
        return GuideUriBuilder.vehicleUri(entity.getId());
    }
}
