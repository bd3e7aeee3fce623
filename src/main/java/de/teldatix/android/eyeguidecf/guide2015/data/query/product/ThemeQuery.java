/*
 * Selects the products linked to one theme through PRODUKTE_THEMEN_REL, ordered by S_ORDER, and
 * can count them through toQuery. The theme condition comes from appendThemeSubquery, which
 * CompanyThemeQuery reuses inside its own ID in (...) clause.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.query.product;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Queryable;

public class ThemeQuery extends ProductQueryBase implements Queryable{

    protected final String themeId;

    public ThemeQuery(String themeId) {
        this.themeId = themeId;
    }

    /**
     * Append a subquery selecting the ids of all products assigned to this theme.
     *
     * @param b the query builder
     * @return the query builder
     */
    protected SelectBuilder appendThemeSubquery(SelectBuilder b) {
        // Only appends the subquery; the caller must open and close the parentheses around it.
        return b.raw("select")
                .appendTerm(SqlHelper.qualify("PRODUKTE_THEMEN_REL", "PRODUKT_ID"))
                .appendTerm("from")
                .appendTerm("PRODUKTE_THEMEN_REL")
                .appendTerm("where")
                .appendTerm(SqlHelper.qualify("PRODUKTE_THEMEN_REL", "THEMA_ID"))
                .appendTerm("=")
                .appendParam(themeId);
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        SelectBuilder b = new SelectBuilder("select")
                .appendTerm(columnsFor(mode))
                .appendQuery(buildThemeSubquery());
        return b.build();
    }

    /**
     * Shared from/where/order tail, so buildQuery and toQuery cover the same rows.
     */
    private SqlQuery buildThemeSubquery() {
        SelectBuilder b = new SelectBuilder("from")
                .appendTerm(tableName())
                .appendTerm("where")
                .appendTerm(SqlHelper.qualify(tableName(), "ID"))
                .appendTerm("in")
                .raw("(");
        appendThemeSubquery(b).raw(")");

        return b.appendTerm("order by")
                .appendTerm(SqlHelper.qualify(tableName(), "S_ORDER"))
                .build();
    }

    @Override
    public SqlQuery toQuery() {        
        // Counts the rows of that same tail and exposes the number under the alias count.
        return new SelectBuilder("select").appendTerm("count").appendTerm("(*) as count ").appendQuery(buildThemeSubquery()).build();
    }
}
