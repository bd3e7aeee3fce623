/*
 * Loads press infos through the favourite repository base. buildQuery passes the PRESSEINFOS
 * table, its ID key column and the list or detail columns from PressInfoBaseLoader to
 * buildDefaultFavouriteQuery. createEntity uses readBasic for LIST and readDetail for any other
 * mode, matching the column choice, so each row reads only columns the query selected.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.pressinfo;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.FavouriteRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class PressInfoLoader extends FavouriteRepository {
    @Override
    protected Entity createEntity(LoadMode mode, Cursor cursor) {
        return mode == LoadMode.LIST ? new PressInfo().readBasic(cursor) : new PressInfo().readDetail(cursor);
    }

    @Override
    public Class getEntityClass() {
        return PressInfo.class;
    }

    @Override
    protected SqlQuery buildQueryFor(LoadMode mode, String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        String columns = mode == LoadMode.LIST ? PressInfoBaseLoader.LIST_COLUMNS : PressInfoBaseLoader.DETAIL_COLUMNS;

        return buildDefaultFavouriteQuery(columns, "PRESSEINFOS", "ID").build();
    }
}
