/*
 * Loads favourite exhibitors through the favourite repository's default query over FIRMEN keyed by
 * ID. It reuses the exhibitor list or detail columns and reads each row into an Exhibitor with the
 * matching field reader.
 */
package de.teldatix.android.eyeguidecf.guide2015.exhibitor;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.FavouriteRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class ExhibitorCursorQuery extends FavouriteRepository {

  @Override
  protected Entity createEntity(LoadMode mode, Cursor cursor) {
    return mode == LoadMode.LIST ?
      new Exhibitor().readListFields(cursor):
      new Exhibitor().readDetailFields(cursor);
  }

  @Override
  public Class getEntityClass() {
    return Exhibitor.class;
  }

  @Override
  protected SqlQuery buildQueryFor(LoadMode mode, String id) {
    // Loading a single exhibitor by id is not offered by this repository and throws.
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  protected SqlQuery buildQuery(LoadMode mode) {
    return buildDefaultFavouriteQuery(mode == LoadMode.LIST?
        ExhibitorBaseQuery.LIST_COLUMNS: ExhibitorBaseQuery.DETAIL_COLUMNS,
        "FIRMEN",
        "ID"
        ).build();
  }
}
