/*
 * Selects the products of one company that also belong to one theme, ordered by S_ORDER. The theme
 * test reuses the parent's appendThemeSubquery inside an ID in (...) clause, so the theme id comes
 * from the ThemeQuery constructor and the company id from this class.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.query.product;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class CompanyThemeQuery extends ThemeQuery {

    final String companyId;

    public CompanyThemeQuery(String themeId, String companyId) {
        super(themeId);
        this.companyId = companyId;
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
                .appendParam(companyId)
                .appendTerm("and")
                .appendTerm(SqlHelper.qualify(tableName(), "ID"))
                .appendTerm("in")
                .raw("(");
        // The closing parenthesis has to follow the subquery, before the order by is appended to
        // the outer statement.
        appendThemeSubquery(b).raw(")");

        return b.appendTerm("order by")
                .appendTerm(SqlHelper.qualify(tableName(), Product.cSort))
                .build();
    }

}
