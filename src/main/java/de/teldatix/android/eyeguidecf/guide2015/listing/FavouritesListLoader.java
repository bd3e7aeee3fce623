/*
 * Lists exhibitors through ExhibitorCursorQuery, sorted by the exhibitor sort order held by
 * SyncManager, and links each Exhibitor to its company URI by code. When NavigationManager offers
 * the FAVOURITES mode, prepareMenu adds a show-on-map action. getUriAt maps that action's id to a
 * URI built from the navigation root's id and passes every other id to the base class.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.manager.NavigationManager;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.ExhibitorCursorQuery;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

class FavouritesListLoader extends BaseViewController {

	public FavouritesListLoader(Uri nextUri, ControllerListener listener) {
		super(nextUri, listener, SyncManager.getInstance().getSortOrder(Exhibitor.class));
	}

	@Override
	protected SectionCache createLoader(FilterState data, SortOrder order, String searchstring) throws Exception {		
		return buildLoader(new ExhibitorCursorQuery(), 
				SyncManager.getInstance().getSortOrder(Exhibitor.class),
				SectionCache.lastSectionId, 
				null, 
				null);
	}

	@Override
	public Class getTargetClass() {
		return Exhibitor.class;
	}
	
	@Override
	public Uri getUriFor(Entity e) {
		if(e instanceof Exhibitor) {
			return GuideUriBuilder.companyUri(e.getCode());
		} else {
			return null;
		}
	}

	/**
	 * Adds the map item at most once. If the menu already holds an item with that id, the method
	 * returns before adding, so repeated prepare calls do not duplicate it.
	 */
	@Override
	public void prepareMenu(Menu menu) {
		super.prepareMenu(menu);

		if(NavigationManager.getInstance().isAvailable(NavigationManager.Mode.FAVOURITES)) {
			MenuItem mapItem = menu.findItem(R.id.custom_menu_themes_companies_show_on_map);
			if (mapItem != null) {
				return;
			}

			mapItem = menu.add(Menu.NONE, R.id.custom_menu_themes_companies_show_on_map, Menu.NONE, R.string.view_on_map_text);
			// setShowAsAction only exists from API level 11, so the call is skipped on older
			// platform versions.
			if(Build.VERSION.SDK_INT >= 11) {
				mapItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			mapItem.setIcon(R.drawable.navbarmap);
			mapItem.setVisible( true );
		}
	}
	
	@Override
	public Uri getUriAt(int menuId) {
		if(menuId == R.id.custom_menu_themes_companies_show_on_map) {
			return GuideUriBuilder.highFavsOnlyUri(NavigationManager.getInstance().getRoot().getId());
		}
		return super.getUriAt(menuId);
	}
}
