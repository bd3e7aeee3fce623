/*
 * Shows ExternalResourceDao entries in one section built by SortBuilder, reports Entry as its
 * target class and offers only SortOrder.NONE. getUriFor returns null for every entity.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.resources.ExternalResourceDao;
import de.teldatix.android.eyeguidecf.guide2015.entries.Entry;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;

public class PlainListLoader extends BaseViewController {

	public PlainListLoader(Uri nextUri, ControllerListener listener) {
		super(nextUri, listener);
	}

	/**
	 * Unlike the other loaders here, it skips buildLoader; the section comes straight from
	 * SortBuilder.addSort with the order argument it receives.
	 */
	@Override
	protected SectionCache createLoader(FilterState data, SortOrder order, String searchstring) throws Exception {		
		return new SortBuilder(false).addSort(new ExternalResourceDao(), order, true);
	}
	
	@Override
	public Class getTargetClass() {
		return Entry.class;
	}
	
	@Override
	public SortOrder[] getSortModes() {
		return new SortOrder[] { SortOrder.NONE };
	}
	
	@Override
	public Uri getUriFor(Entity e) {
		return null;
	}
}
