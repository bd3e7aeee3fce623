/*
 * Lists Brand entities. The constructor seeds the controller with the brand sort order held by
 * SyncManager, createLoader builds the section cache from a BrandLoader, and getUriFor turns a
 * Brand into its detail URI from its code.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.brand.Brand;
import de.teldatix.android.eyeguidecf.guide2015.brand.BrandLoader;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

class BrowseListLoader extends BaseViewController {

	public BrowseListLoader(Uri nextUri, ControllerListener listener) {
		super(nextUri, listener, SyncManager.getInstance().getSortOrder(Brand.class));
	}

	/**
	 * Reads the brand sort order from SyncManager again on each call and places the single section
	 * at SectionCache.lastSectionId, with both trailing arguments passed as null.
	 */
	@Override
	protected SectionCache createLoader(FilterState filter, SortOrder order, String searchstring) throws Exception {

		return buildLoader(new BrandLoader(), 
				SyncManager.getInstance().getSortOrder(Brand.class), 
				SectionCache.lastSectionId, null, null);
	}
	
	@Override
	public Class getTargetClass() {
		return Brand.class;
	}
	
	@Override
	public Uri getUriFor(Entity e) {
		if(e instanceof Brand) {
			return GuideUriBuilder.brandUri(e.getCode());
		} else {
			return null;
		}
	}
}
