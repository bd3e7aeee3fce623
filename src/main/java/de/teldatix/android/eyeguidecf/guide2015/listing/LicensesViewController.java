/*
 * License list with a fixed order. The loader and getSortModes both use S_ORDER_NUMERICS_FIRST
 * rather than an order stored in SyncManager. No section key provider or listener is given.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.license.License;
import de.teldatix.android.eyeguidecf.guide2015.license.LicenseLoader;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

class LicensesViewController extends BaseViewController
{
    public LicensesViewController( Uri uri, ControllerListener listener )
    {
        super( uri, listener );
    }

    @Override
    protected SectionCache createLoader( FilterState filter, SortOrder order, String parameter ) throws Exception
    {
        // S_ORDER_NUMERICS_FIRST is not MANUAL, so lastSectionId reaches the builder; the
        // arguments are ignored.
        return buildLoader( new LicenseLoader(), SortOrder.S_ORDER_NUMERICS_FIRST, SectionCache.lastSectionId, null, null );
    }
    
    @Override
    public SortOrder[] getSortModes()
    {
        // Overrides the base so the single offered mode matches the fixed loader order, whatever
        // SyncManager holds for License.
        return new SortOrder[] { SortOrder.S_ORDER_NUMERICS_FIRST };
    }

    @Override
    public Class getTargetClass()
    {
        return License.class;
    }
    
    @Override
    public Uri getUriFor( Entity entry )
    {
        if ( entry instanceof License )
        {
            // Each call for a License records an item view with AnalyticsTracker before the URI is
            // built, so a view is counted whenever a URI is requested.
            AnalyticsTracker.getInstance().trackItemView( (License) entry );
            return GuideUriBuilder.uriFor( (License) entry );
        }
        else
        {
            return null;
        }
    }
}
