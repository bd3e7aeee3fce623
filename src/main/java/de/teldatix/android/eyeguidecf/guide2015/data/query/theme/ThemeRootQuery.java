/*
 * Favourite-aware repository of themes. buildQuery delegates to buildDefaultFavouriteQuery with
 * ThemeQuery.columns over THEMEN keyed by ID. The appendFavouriteStates override puts a ROOT_ID
 * filter ahead of the superclass's favourite conditions when a root ID is given.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.query.theme;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.FavouriteRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class ThemeRootQuery extends FavouriteRepository {
    
    /**
     * When null, themes from every root are returned.
     */
    protected final String rootId;

    public ThemeRootQuery(String rootId) {
        this.rootId = rootId;
    }
    
    @Override
    protected Entity createEntity(LoadMode mode, Cursor cursor) {
        return new Theme().load(cursor);
    }

    @Override
    public Class getEntityClass() {
        return Theme.class;
    }

    @Override
    protected SqlQuery buildQueryFor(LoadMode mode, String value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected SelectBuilder appendFavouriteStates(SelectBuilder builder, String table, String columns, int[] fids) {
        if(rootId != null) {
            // The trailing and() joins this condition to what the superclass appends next, so it
            // has to come before the super call.
            builder.whereEquals("THEMEN", "ROOT_ID", rootId).and();
        }
        return super.appendFavouriteStates(builder, table, columns, fids);
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        return buildDefaultFavouriteQuery(ThemeQuery.columns, "THEMEN", "ID").build();
    }
}
