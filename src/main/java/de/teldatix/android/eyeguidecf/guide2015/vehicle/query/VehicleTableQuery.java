/*
 * Product query over the FAHRZEUGE table that turns each cursor row into a new Vehicle, using the
 * list loader in LIST mode and the detail loader otherwise.
 */
package de.teldatix.android.eyeguidecf.guide2015.vehicle.query;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.ProductQueryBase;

public class VehicleTableQuery extends ProductQueryBase
{
    @Override
    protected Entity createEntity (LoadMode loadMode, Cursor cursor)
    {
        // Null or any mode other than LIST takes the detail branch.
        if (loadMode == LoadMode.LIST)
        {
            return new Vehicle().loadListCursor(cursor);
        }
        else
        {
            return new Vehicle().loadDetailCursor(cursor);
        }
    }

    @Override
    public Class getEntityClass ()
    {
        return Vehicle.class;
    }

    @Override
    public String tableName ()
    {
        return "FAHRZEUGE";
    }    
}
