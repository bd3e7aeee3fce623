/*
 * Repository for favouritable licenses from the LIZENZEN table, building its list query through
 * the inherited buildDefaultFavouriteQuery keyed on the ID column.
 */
package de.teldatix.android.eyeguidecf.guide2015.license;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.FavouriteRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public final class LicenseLoader extends FavouriteRepository {

	@Override
	protected Entity createEntity(LoadMode mode, Cursor cursor) {
		// Both branches produce the same object, since fillFromCursor only calls loadFromCursor.
		return mode == LoadMode.LIST ? new License().loadFromCursor(cursor) : new License().fillFromCursor(cursor);
	}

	@Override
	public Class getEntityClass() {
		return License.class;
	}

	@Override
	protected SqlQuery buildQueryFor(LoadMode mode, String id) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected SqlQuery buildQuery(LoadMode mode) {
		// COLUMNS and DEFAULT_COLUMNS hold the same string, so the mode does not change the
		// selected columns.
		final String columns = mode == LoadMode.LIST ? LicenseSqlBuilder.COLUMNS : LicenseSqlBuilder.DEFAULT_COLUMNS;
		return buildDefaultFavouriteQuery(columns, "LIZENZEN", "ID").build();
	}

}
