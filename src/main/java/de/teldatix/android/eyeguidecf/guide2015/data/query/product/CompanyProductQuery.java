/*
 * Builds the SQL for one company's products, optionally narrowed by bit 1 of FLAGS, and always
 * ordered by S_ORDER.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.query.product;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class CompanyProductQuery extends ProductQueryBase {

    final String companyId;

    /**
     * Three-way filter: null adds no flag condition, true keeps rows whose FLAGS has bit 1 set,
     * and false keeps rows where that bit is clear.
     */
    Boolean availability;

    public CompanyProductQuery(String companyId, Boolean availability) {
        this.companyId = companyId;
        this.availability=availability;
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        SelectBuilder b = new SelectBuilder("select")
                .appendTerm(columnsFor(mode))
                .appendTerm("from")
                .appendTerm(tableName())
                .appendTerm("where")
                .appendTerm(SqlHelper.qualify(tableName(), Product.cCompanyId))
                .appendTerm("=")
                .appendParam(companyId);
        
       if (availability != null){                
           if (availability) {
              b = b.and().whereBitAnd(tableName(), "FLAGS", 1);
           } else {
              // The same bitwise test is wrapped in parentheses and compared with 0, so this
              // branch selects exactly the rows the true branch leaves out.
              b= b.and().appendTerm("(")
                   .whereBitAnd(tableName(), "FLAGS", 1)
                   .appendTerm(")")
                   .appendTerm("= 0");
           
           }
        }        
        
        // Ordering is appended after the optional condition so that it ends the statement in all
        // three availability cases.
        return b.appendTerm("order by")
                .appendTerm(SqlHelper.qualify(tableName(), Product.cSort))
                .build();
    }

}
