/*
 * Lists favourite lectures and company appointments, loaded through FavouriteListProvider and
 * grouped into time sections. prepareMenu lets the base add its settings item, then adds a
 * calendar item once. getUriAt maps the calendar item's id to the calendar home URI and leaves
 * every other id, including settings, to the base.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;
import de.teldatix.android.eyeguidecf.guide2015.lecture.CompanyAppointment;
import de.teldatix.android.eyeguidecf.guide2015.lecture.FavouriteListProvider;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.sorting.TimeSectionProvider;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

class LecturesViewController extends BaseViewController
{
	public LecturesViewController( Uri uri, ControllerListener listener )
	{
        super( uri, listener, SyncManager.getInstance().getSortOrder( Lecture.class ) );
	}
	
    /**
     * Returns a new provider on each call, so every createLoader run starts from a fresh
     * repository.
     */
    private Repository createFilter()
    {
    	return new FavouriteListProvider();
    }

	@Override
	protected SectionCache createLoader( FilterState filter, SortOrder mode, String parameter ) throws Exception
	{
		// The arguments are ignored; the Lecture order is read from SyncManager at each build, and
		// lastSectionId applies unless that order is MANUAL.
		return buildLoader( createFilter(),
                SyncManager.getInstance().getSortOrder( Lecture.class ),
                SectionCache.lastSectionId,
                null,
                new TimeSectionProvider( false ) );
	}

	@Override
	public Class getTargetClass()
	{
		return Lecture.class;
	}

	@Override
	public Uri getUriFor(Entity entry)
	{
		// Appointments are tested first and get an appointment URI from their id. Remaining
		// Lecture entries get a talk URI, and anything else gives null.
		if ( entry instanceof CompanyAppointment )
		{
	        return GuideUriBuilder.appointmentUri( entry.getId() );
		}
		else if ( entry instanceof Lecture )
		{
	        return GuideUriBuilder.talkUri( entry.getId() );
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public Uri getUriAt(int position)
	{
		if ( position == R.id.custom_menu_show_calendar )
		{
			return GuideUriBuilder.calendarHomeUri();
		}
		return super.getUriAt(position);
	}
	
	@Override
	public void prepareMenu( Menu menu )
	{
		// Calling super first places the settings item before the calendar item. Each item has its
		// own findItem guard, so repeated calls add neither twice.
		super.prepareMenu(menu);
		
		if ( menu.findItem( R.id.custom_menu_show_calendar ) != null ) 
		{
			return;
		}
		
		MenuItem menuItem = menu.add( Menu.NONE, R.id.custom_menu_show_calendar, 0, R.string.calendar_text );
		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ) 
        {
            menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
        }
        menuItem.setIcon( R.drawable.navbarchart );
        menuItem.setVisible( true );
	}
}
