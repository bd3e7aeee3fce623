/*
 * Base for fixed lists, each driven by one sort order. A subclass's createLoader calls buildLoader
 * with a repository, an order and section settings, and gets back a SortBuilder. This class adds a
 * settings action to the options menu and maps that action's id to the settings URI. On resume it
 * writes the list's current order back to SyncManager as the favourites order. Only one sort mode
 * is offered: the order SyncManager holds for the target class.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.guide2015.model2.Favouritable;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;
import de.teldatix.android.eyeguidecf.guide2015.adapter.SectionAdapter;
import de.teldatix.android.eyeguidecf.guide2015.adapter.factory.AltFilterSetFactory;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionKeyProvider;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionListener;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class BaseViewController extends BaseListController
{
    public BaseViewController( Uri uri, ControllerListener provider )
    {
        super( uri, provider );
    }
    
	public BaseViewController( Uri uri, ControllerListener provider, SortOrder order )
	{
        super( uri, provider, order );
	}

	@Override
	public void prepareMenu( Menu menu )
	{
		// prepareMenu can run more than once. findItem is non-null once the settings item exists,
		// so the menu keeps a single settings entry.
		if ( menu.findItem( R.id.custom_menu_show_settings ) != null ) 
		{
			return;
		}
		MenuItem menuItem = menu.add( Menu.NONE, R.id.custom_menu_show_settings, 0, R.string.settings_text );
		// setShowAsAction exists only from API level 11 (Honeycomb), so older devices skip the
		// call and keep the item in the overflow menu.
		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ) 
        {
            menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
        }
        menuItem.setIcon( R.drawable.navbar_settings );
        menuItem.setVisible( true );
	}
	
	@Override
	protected void writeExtraState( JSONObject state )
	{
		// Removes sortMode from the saved state, so a restored controller does not carry a stored
		// sort mode forward.
		state.remove( "sortMode" );
	}
	
	/**
	 * A MANUAL order gets a SortBuilder with an AltFilterSetFactory and always uses
	 * defaultSectionId, ignoring sectionMode. Any other order gets a plain SortBuilder and keeps
	 * the given sectionMode. For example, a caller passing lastSectionId gets it only when the
	 * order is not MANUAL.
	 */
	protected SectionCache buildLoader( Repository repository, SortOrder order, Integer sectionMode, SectionListener loader, SectionKeyProvider sectionProvider  ) throws Exception
	{
		SortBuilder sortedRepo;
		if ( order == SortOrder.MANUAL )
		{
			sortedRepo = new SortBuilder( false, new AltFilterSetFactory() );
		}
		else
		{
			sortedRepo = new SortBuilder( false);		
		}
		sortedRepo.addSort( repository, order, order == SortOrder.MANUAL ? SectionCache.defaultSectionId : sectionMode, loader, sectionProvider );
		return sortedRepo;
	}
	
	@Override
	public SortOrder[] getSortModes()
	{
		return new SortOrder[] { SyncManager.getInstance().getSortOrder( getTargetClass() ) };
	}
	
    @Override
    public Uri getUriAt(int position)
    {
        // position is compared with the settings menu item id, so callers pass a menu item id
        // here; any other value gives null.
        if ( position == R.id.custom_menu_show_settings )
        {
            return GuideUriBuilder.settingsUri( "fav" );
        }
        else
        {
            return null;
        }
    }
    
    @Override
    public void onResume()
    {
        // Copies every adapter row in display order and hands the list to
        // SyncManager.reorderFavourites. Each row is cast to Favouritable, so the adapter must
        // hold only Favouritable items.
        ArrayList<Favouritable> favourites = new ArrayList<Favouritable>();
        SectionAdapter adapter = getCurrentResult();
        for ( int i = 0; i < adapter.getCount(); i++ )
        {
            favourites.add( (Favouritable) adapter.getItem(i) );
        }
        SyncManager.getInstance().reorderFavourites(favourites);
    }
    
    @Override
    public boolean handleSelection(String flag)
    {
        return "fav_sort_changed".equals( flag );
    }
}
