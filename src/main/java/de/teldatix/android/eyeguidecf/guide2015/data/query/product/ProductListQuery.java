/*
 * Loads favourite products through FavouriteRepository, choosing list or detail columns from
 * ProductQueryBase by load mode and turning each row into a Product the same way ProductQueryBase
 * does.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.query.product;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.FavouriteRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public final class ProductListQuery extends FavouriteRepository {

    @Override
    protected Entity createEntity(LoadMode mode, Cursor c) {
        // Any mode other than LIST reads the detail columns, so the query must have selected them.
        if (mode == LoadMode.LIST) {
            return new Product().loadListCursor(c);
        } else {
            return new Product().loadDetailCursor(c);
        }
    }

    @Override
    public Class getEntityClass() {
        return Product.class;
    }

    @Override
    protected SqlQuery buildQueryFor(LoadMode mode, String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        // The PRODUKTE table, the columns chosen for the mode and the key column "ID" are handed
        // to the parent's favourite query builder.
        return buildDefaultFavouriteQuery(
                mode == LoadMode.LIST ? ProductQueryBase.listColumns(tableName()) : ProductQueryBase.detailColumns(tableName()),
                tableName(),
                "ID").build();
    }

    protected String tableName() {
        return Product.PRODUCT_TABLE;
    }

}
