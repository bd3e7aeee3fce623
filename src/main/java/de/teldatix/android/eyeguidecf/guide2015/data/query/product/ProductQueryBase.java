/*
 * Base repository for the PRODUKTE table: it defines the list and detail column sets, turns cursor
 * rows into Product objects and builds the default queries. Subclasses override buildQuery and
 * reuse columnsFor and tableName, so the selected columns match what createEntity reads for the
 * same mode.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.query.product;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class ProductQueryBase extends AbstractRepository {

    /**
     * Comma-separated, table-qualified columns that Product.loadListCursor reads; a column added
     * here needs a matching read there.
     */
    public static String listColumns(String tableName) {
        return SqlHelper.qualify(tableName, "ID") + ","
                + SqlHelper.qualify(tableName, Product.cName) + ","
                + SqlHelper.qualify(tableName, Product.cTitle) + ","
                + SqlHelper.qualify(tableName, Product.cLogo) + ","
                + SqlHelper.qualify(tableName, Product.cImages) + ","
                + SqlHelper.qualify(tableName, Product.cValue) + ","
                + SqlHelper.qualify(tableName, Product.cSubtitle) + ","
                + SqlHelper.qualify(tableName, Product.cSort) + ","
                + SqlHelper.qualify(tableName, Product.cFlags);
    }

    public static String detailColumns(String tableName) {
        // The detail set is the list set plus six more, so a detail row can also be read by
        // loadListCursor.
        return listColumns(tableName) + ","
                + SqlHelper.qualify(tableName, Product.cInfo) + ","
                + SqlHelper.qualify(tableName, Product.cSplashId) + ","
                + SqlHelper.qualify(tableName, Product.cWeb) + ","
                + SqlHelper.qualify(tableName, Product.cImageTexts) + ","
                + SqlHelper.qualify(tableName, Product.cScanId) + ","
                + SqlHelper.qualify(tableName, Product.cCompanyId);
    }

    @Override
    protected Entity createEntity(LoadMode mode, Cursor c) {
        // The mode here must be the one passed to columnsFor, or a detail read would look for
        // columns that a list query did not select.
        if (mode == LoadMode.LIST) {
            return new Product().loadListCursor(c);
        } else {
            return new Product().loadDetailCursor(c);
        }
    }

    /**
     * Same LIST-or-other split as createEntity.
     */
    protected String columnsFor(LoadMode mode) {
        if (mode == LoadMode.LIST) {
            return listColumns(tableName());
        } else {
            return detailColumns(tableName());
        }
    }

    @Override
    protected SqlQuery buildQueryFor(LoadMode mode, String id) {
        // Selects one product by ID, with the id bound as a parameter.
        return new SelectBuilder("select")
                .appendTerm(columnsFor(mode))
                .appendTerm("from")
                .appendTerm(tableName())
                .appendTerm("where")
                .appendTerm(SqlHelper.qualify(tableName(), "ID"))
                .appendTerm("=")
                .appendParam(id)
                .appendTerm("order by")
                .appendParam(SqlHelper.qualify(tableName(), Product.cSort))
                .build();
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        // No condition: every product in the table, ordered by S_ORDER.
        return new SelectBuilder("select")
                .appendTerm(columnsFor(mode))
                .appendTerm("from")
                .appendTerm(tableName())
                .appendTerm("order by")
                .appendTerm(SqlHelper.qualify(tableName(), Product.cSort))
                .build();
    }

    @Override
    public Class getEntityClass() {
        return Product.class;
    }

    /**
     * Overridable table name, used for the selected table and for the column qualifiers.
     */
    public String tableName() {
        return Product.PRODUCT_TABLE;
    }

}
