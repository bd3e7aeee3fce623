/*
 * Loads entries from favourite records rather than from a table of their own. buildQuery asks the
 * favourites table for rows of type Entry whose state is in the one-element set {4}. createEntity
 * turns each row into an Entry through loadSummary whatever the load mode, so list and detail
 * loads give the same summary-shaped Entry with an empty id, read from the TITLE and ENTITY_ID
 * columns.
 */
package de.teldatix.android.eyeguidecf.guide2015.entries;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.favourite.FavouriteDatabase;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

/**
 * Repository for entries.
 */
public class EntryDao extends AbstractRepository {

	/* ========================================================================================== */
	/* Methods
	/* ========================================================================================== */
	@Override
	protected Entity createEntity(LoadMode loadMode, Cursor cursor) {
		return new Entry().loadSummary(cursor);
	}

	@Override
	public Class getEntityClass() {
		return Entry.class;
	}

	@Override
	protected SqlQuery buildQueryFor(LoadMode loadMode, String id) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected SqlQuery buildQuery(LoadMode loadMode) {
		return FavouriteDatabase.FavouritesTable.selectByTypeAndStates(getEntityClass(), new Integer[]{4});
	}
}
