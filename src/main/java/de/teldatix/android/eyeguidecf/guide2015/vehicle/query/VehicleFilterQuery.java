/*
 * Company-based product query over the FAHRZEUGE table that turns each cursor row into a new
 * Vehicle, filled by loadListCursor in LIST mode and by loadDetailCursor in any other mode, and
 * reports Vehicle.class as its entity class.
 */
package de.teldatix.android.eyeguidecf.guide2015.vehicle.query;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.CompanyProductQuery;

public class VehicleFilterQuery extends CompanyProductQuery
{
    public VehicleFilterQuery (String companyId)
    {
        // The given company id goes to CompanyProductQuery along with a fixed false.
        super(companyId, false);
    }
    
    @Override
    protected Entity createEntity (LoadMode loadMode, Cursor cursor)
    {
        // Any mode other than LIST, null included, falls through to the detail loader.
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
    public Class getEntityClass()
    {
        return Vehicle.class;
    }

    @Override
    public String tableName ()
    {
        return "FAHRZEUGE";
    }
}
