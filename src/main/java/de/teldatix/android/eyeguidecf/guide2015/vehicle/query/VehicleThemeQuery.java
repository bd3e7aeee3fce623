/*
 * Theme-filtered vehicle query: appendThemeSubquery adds a select of FAHRZEUG_ID values from
 * FAHRZEUGE_THEMEN_REL whose THEMA_ID equals the theme id given to the constructor. createEntity
 * turns each result row into a new Vehicle through the list or detail loader.
 */
package de.teldatix.android.eyeguidecf.guide2015.vehicle.query;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.ThemeQuery;

public class VehicleThemeQuery extends ThemeQuery
{
    public VehicleThemeQuery (String themeId)
    {
        // ThemeQuery keeps the id as themeId, which appendThemeSubquery reads later.
        super(themeId);
    }

    @Override
    protected Entity createEntity (LoadMode loadMode, Cursor cursor)
    {
        // Null or any mode other than LIST reaches the detail loader below.
        if (loadMode == LoadMode.LIST)
        {
            return new Vehicle().loadListCursor(cursor);
        }
        return new Vehicle().loadDetailCursor(cursor);
    }

    @Override
    protected SelectBuilder appendThemeSubquery (SelectBuilder sb)
    {
        // build subquery
        return sb
            .append("select")
            .appendTerm(SqlHelper.qualify("FAHRZEUGE_THEMEN_REL", "FAHRZEUG_ID"))
            .appendTerm("from")
            .appendTerm("FAHRZEUGE_THEMEN_REL")
            .appendTerm("where")
            .appendTerm(SqlHelper.qualify("FAHRZEUGE_THEMEN_REL", "THEMA_ID"))
            .appendTerm("=")
            .appendParam(themeId);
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
