/*
 * Favourites repository for vehicles: buildQuery picks the list or detail column set through
 * VehicleTableQuery for the FAHRZEUGE table and hands it, with the table name and "ID", to the
 * inherited buildDefaultFavouriteQuery, then builds the result. createEntity maps each row of that
 * query to a new Vehicle.
 */
package de.teldatix.android.eyeguidecf.guide2015.vehicle.query;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.FavouriteRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public final class VehicleQuery extends FavouriteRepository
{
    @Override
    protected Entity createEntity (LoadMode loadMode, Cursor cursor)
    {
        // Any mode other than LIST, null included, loads the detail cursor.
        return loadMode == LoadMode.LIST
            ? new Vehicle().loadListCursor(cursor)
            : new Vehicle().loadDetailCursor(cursor);
    }

    @Override
    public Class getEntityClass ()
    {
        return Vehicle.class;
    }

    @Override
    protected SqlQuery buildQueryFor (LoadMode loadMode, String companyId)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected SqlQuery buildQuery (LoadMode loadMode)
    {
        // use list or detail columns depending on load mode
        return buildDefaultFavouriteQuery(
            loadMode == LoadMode.LIST
                ? VehicleTableQuery.listColumns(getTableName())
                : VehicleTableQuery.detailColumns(getTableName()),
            getTableName(),
            "ID").build();
    }

    /**
     * Read twice by buildQuery, once for the column set and once as the table argument, so both
     * always name the same table.
     */
    protected String getTableName ()
    {
        return "FAHRZEUGE";
    }
}
