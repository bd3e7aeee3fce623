/*
 * Loads persons through the favourite repository base. buildQuery passes the PERSONEN table, its
 * ID key column and the list or detail column set from PersonByRoleLoader to
 * buildDefaultFavouriteQuery. createEntity uses readBasic for LIST and readDetail for any other
 * mode, so each row reads only columns the query selected.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.person;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.FavouriteRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public final class PersonLoader extends FavouriteRepository {

    @Override
    protected Entity createEntity(LoadMode mode, Cursor cursor) {
        return mode == LoadMode.LIST ? new Person().readBasic(cursor) : new Person().readDetail(cursor);
    }

    @Override
    public Class getEntityClass() {
        return Person.class;
    }

    @Override
    protected SqlQuery buildQueryFor(LoadMode mode, String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        String columns = mode == LoadMode.LIST ? PersonByRoleLoader.PERSON_LIST_COLUMNS : PersonByRoleLoader.PERSON_DETAIL_COLUMNS;

        return buildDefaultFavouriteQuery(columns, "PERSONEN", "ID").build();
    }
}
