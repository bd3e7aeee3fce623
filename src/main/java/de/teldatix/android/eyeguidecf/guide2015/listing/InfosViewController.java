/*
 * Press-info list. The PressInfo sort order is read from SyncManager at construction and again
 * each time createLoader builds the loader. Entries are grouped by DateSectionProvider, and a
 * tapped entry opens an info URI built from its code.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.data.pressinfo.PressInfo;
import de.teldatix.android.eyeguidecf.guide2015.data.pressinfo.PressInfoLoader;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.sorting.DateSectionProvider;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

class InfosViewController extends BaseViewController
{
	public InfosViewController( Uri uri, ControllerListener listener )
	{
		super(uri, listener, SyncManager.getInstance().getSortOrder( PressInfo.class ) );
	}

	@Override
	protected SectionCache createLoader( FilterState filter, SortOrder mode, String parameter ) throws Exception
	{
		// The filter, mode and parameter arguments are not used, and no SectionListener is given.
		// lastSectionId applies only while the stored order is not MANUAL.
		return buildLoader( new PressInfoLoader(),
                SyncManager.getInstance().getSortOrder( PressInfo.class ),
                SectionCache.lastSectionId,
                null,
                new DateSectionProvider() );
	}

	@Override
	public Class getTargetClass()
	{
		return PressInfo.class;
	}

	@Override
	public Uri getUriFor(Entity entry)
	{
		// Only PressInfo entries get a URI; anything else gives null.
		if ( entry instanceof PressInfo )
		{
	        return GuideUriBuilder.infoUri( entry.getCode() );
		}
		else
		{
			return null;
		}
	}
}
