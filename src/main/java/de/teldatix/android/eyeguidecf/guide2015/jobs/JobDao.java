/*
 * Serves jobs to the favourite repository machinery, reading the JOBS table keyed by its ID
 * column. The load mode picks both the selected columns and the matching Job loader, so list mode
 * pairs LIST_COLUMNS with load and any other mode pairs DETAIL_COLUMNS with loadDetails.
 */
package de.teldatix.android.eyeguidecf.guide2015.jobs;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.FavouriteRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

/**
 * Repository class for job entries.
 */
public final class JobDao extends FavouriteRepository {

	@Override
	protected Entity createEntity(LoadMode loadMode, Cursor cursor) {
		return loadMode == LoadMode.LIST ? new Job().load(cursor) : new Job().loadDetails(cursor);
	}

	@Override
	public Class getEntityClass() {
		return Job.class;
	}

	@Override
	protected SqlQuery buildQueryFor(LoadMode loadMode, String id) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected SqlQuery buildQuery(LoadMode loadMode) {
		return buildDefaultFavouriteQuery(loadMode == LoadMode.LIST ? JobQueries.LIST_COLUMNS : JobQueries.DETAIL_COLUMNS, "JOBS", "ID").build();
	}
}
