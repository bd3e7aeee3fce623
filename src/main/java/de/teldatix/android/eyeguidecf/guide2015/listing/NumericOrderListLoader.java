/*
 * Builds its single section from JobDao at SectionCache.lastSectionId and offers
 * S_ORDER_NUMERICS_FIRST as the only sort mode, so the list and its sort choices agree. getUriFor
 * maps each Job to a job URI from its code.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.jobs.Job;
import de.teldatix.android.eyeguidecf.guide2015.jobs.JobDao;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

/** 
 * Lists jobs, always sorted with numeric entries first.
 */
class NumericOrderListLoader extends BaseViewController {

	public NumericOrderListLoader(Uri nextUri, ControllerListener listener) {
		super(nextUri, listener);
	}

	/**
	 * Hard-codes S_ORDER_NUMERICS_FIRST, so the result is the same whatever order the caller
	 * passes.
	 */
	@Override
	protected SectionCache createLoader(FilterState data, SortOrder order, String searchstring) throws Exception {
		return buildLoader(new JobDao(), SortOrder.S_ORDER_NUMERICS_FIRST, SectionCache.lastSectionId, null, null);
	}

	@Override
	public SortOrder[] getSortModes() {
		return new SortOrder[] { SortOrder.S_ORDER_NUMERICS_FIRST };
	}

	@Override
	public Class getTargetClass() {
		return Job.class;
	}
	
	@Override
	public Uri getUriFor(Entity e) {
		if(e instanceof Job) {
			return GuideUriBuilder.jobUri(e.getCode());
		} else {
			return null;
		}
	}
}
