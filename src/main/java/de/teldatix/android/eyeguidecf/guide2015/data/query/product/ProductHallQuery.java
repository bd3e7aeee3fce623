/*
 * Selects products whose FLAGS has bit 1 set, optionally limited to one hall, and orders them by
 * S_ORDER.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.query.product;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class ProductHallQuery extends ProductQueryBase {

    final String hall;

    public ProductHallQuery(String hall) {
        this.hall = hall;
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        SelectBuilder b = new SelectBuilder("select")
                .appendTerm(columnsFor(mode))
                .appendTerm("from")
                .appendTerm(tableName())
                .appendTerm("where")
                .whereBitAnd(tableName(), "FLAGS", 1);

        // "*" means all halls and skips the HALLE condition; any other value adds an equality test
        // on HALLE. The hall must not be null, since equals is called on it.
        if (!hall.equals("*")) {
            b = b.and()
                    .whereEquals(tableName(), "HALLE", hall);
        }

        return b.appendTerm("order by")
                .appendTerm(SqlHelper.qualify(tableName(), Product.cSort))
                .build();

    }

}
