/*
 * Lists vehicles through VehicleQuery, sorted by the order SyncManager holds for Vehicle, which is
 * read at construction and on each build. A tapped entry opens a vehicle URI built from its id.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.Vehicle;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.VehicleQuery;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

class VehiclesViewController extends BaseViewController
{
	public VehiclesViewController( Uri uri, ControllerListener listener )
	{
		super( uri, listener, SyncManager.getInstance().getSortOrder( Vehicle.class ) );
	}

	@Override
	protected SectionCache createLoader( FilterState filter, SortOrder mode, String parameter ) throws Exception
	{
		// The incoming filter, mode and parameter are ignored, and no listener or section key
		// provider is passed. lastSectionId applies while the order is not MANUAL.
		return buildLoader( new VehicleQuery(),
                SyncManager.getInstance().getSortOrder( Vehicle.class ),
                SectionCache.lastSectionId,
                null,
                null );
	}

	@Override
	public Class getTargetClass()
	{
		return Vehicle.class;
	}

	@Override
	public Uri getUriFor(Entity entry)
	{
		// Only Vehicle entries get a URI; other entities give null.
		if ( entry instanceof Vehicle )
		{
			return GuideUriBuilder.vehicleUri( entry.getId() );
		}
		else
		{
			return null;
		}
	}
}
