/*
 * Lists the vehicles matching one theme id through a single VehicleFilterQuery section. The id is
 * passed to the superclass and read back as themeId. Each vehicle links to its page by id.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.Vehicle;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.VehicleFilterQuery;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

public class ThemePage extends BaseThemePage {

    public ThemePage(final String themeId, final Uri uri, final ControllerListener listener) {
        super(themeId, false, uri, listener);
    }

    @Override
    protected SectionCache createLoader(FilterState filterState, SortOrder order, String filterText) throws Exception {
        // Filter state and text are ignored here; only the theme id and the requested order shape
        // the query.
        return new SortBuilder(true).addSort(new VehicleFilterQuery(themeId), order, true, this);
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
        // Entries that are not vehicles return null above, so only vehicles are linked.
        return GuideUriBuilder.vehicleUri(entity.getId());
    }
}
