/*
 * Builds a product query from optional filter criteria and an optional collection of theme-id
 * lists. Each list becomes a subquery of product ids from PRODUKTE_THEMEN_REL, and the subqueries
 * are joined with intersect. buildWhereClause yields the from/where tail, which buildQuery
 * prefixes with the selected columns and toQuery with a row count.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.query.product;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.Criterion;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Queryable;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Liefert Produkte, die allen Filtern genügen und in der Schnittmenge der
 * übergebenen Listen von Themen-IDs liegen.
 */
public final class ThemeIntersectQuery extends ProductQueryBase implements Queryable{

    /**
     * Each inner list holds values matched against THEMA_ID, not against product ids.
     */
    final Collection<List<String>> productIdLists;
    final List<Criterion> filters;

    public ThemeIntersectQuery(Collection<List<String>> productIdLists, List<Criterion> filters) {
        this.productIdLists = productIdLists;
        this.filters = filters;
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        SelectBuilder b = new SelectBuilder("select")
                .appendTerm(columnsFor(mode))
                .appendQuery(buildWhereClause());

        return b.build();
    }

    /**
     * Yields the ids of products linked to any theme in the list, with the list values bound as
     * parameters.
     */
    private SelectBuilder appendThemeIdList(SelectBuilder b, List<String> productIds) {
        b.appendTerm("select")
                .appendTerm(SqlHelper.qualify("PRODUKTE_THEMEN_REL", "PRODUKT_ID"))
                .appendTerm("from")
                .appendTerm("PRODUKTE_THEMEN_REL")
                .appendTerm("where")
                .appendTerm(SqlHelper.qualify("PRODUKTE_THEMEN_REL", "THEMA_ID"))
                .appendTerm("in")
                .appendTerm("(")
                .appendParams(productIds)
                .appendTerm(")");
        return b;
    }

    public SqlQuery buildWhereClause() {
        SelectBuilder b = new SelectBuilder("from")
                .appendTerm(tableName());

        // The first criterion opens with where and later ones with and; each contributes its SQL
        // followed by one bound pattern.
        if (filters != null && filters.size() > 0) {
            for (int i = 0; i < filters.size(); ++i) {
                Criterion f = filters.get(i);
                b.appendTerm(i == 0 ? "where" : "and")
                        .appendTerm(f.toSql())
                        .appendParam(f.getPattern());
            }
        }

        if (productIdLists != null && productIdLists.size() > 0) {
            Iterator<List<String>> productIdListIterator = productIdLists.iterator();

            // Uses and only when the filter loop has already written a where.
            b.appendTerm(filters != null && !filters.isEmpty() ? "and" : "where")
                    .appendTerm(SqlHelper.qualify(tableName(), "ID"))
                    .appendTerm("in")
                    .appendTerm("(");

            appendThemeIdList(b, productIdListIterator.next());

            // With lists [A, B] and [C], a product must be linked to A or B and also to C; a
            // single list adds no intersect.
            while (productIdListIterator.hasNext()) {
                b.appendTerm("intersect");
                appendThemeIdList(b, productIdListIterator.next());
            }

            b.appendTerm(")");
        }

        return b.build();
    }

    @Override
    public SqlQuery toQuery() {        
        return new SelectBuilder("select").countAll().appendQuery(buildWhereClause()).build();
    }

}
