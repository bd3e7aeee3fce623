/*
 * Lists Entry items from EntryDao, seeded with the Entry sort order held by SyncManager. It hands
 * each Entry to GuideUriBuilder.uriFor to get its destination URI.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.guide2015.entries.Entry;
import de.teldatix.android.eyeguidecf.guide2015.entries.EntryDao;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

public class SubListLoader extends BaseViewController {

	public SubListLoader(Uri nextUri, ControllerListener listener) {
		super(nextUri, listener, SyncManager.getInstance().getSortOrder(Entry.class));
	}

	/**
	 * Uses the order argument it receives and places the section at defaultSectionId, where the
	 * brand and exhibitor loaders use lastSectionId.
	 */
	@Override
	protected SectionCache createLoader(FilterState data, SortOrder order, String searchstring) throws Exception {		
		return buildLoader(new EntryDao(), order, SectionCache.defaultSectionId, null, null);
	}
	
	@Override
	public Class getTargetClass() {
		return Entry.class;
	}
	
	@Override
	public Uri getUriFor(Entity e) {
		if(e instanceof Entry) {
			return GuideUriBuilder.uriFor((Entry)e);
		} else {
			return null;
		}
	}
}
