/*
 * Loads the booths linked to any of the given map-element ids. The base STAENDE query is narrowed
 * by a subquery that selects STAND_ID from STAENDE_KARTENELEMENTE_REL where KARTENELEMENT_ID is in
 * the list.
 */
package de.teldatix.android.eyeguidecf.guide2015.booth;

import java.util.List;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public final class StaendeByElementsQuery extends StaendeQuery {

    final List<String> elementIds;

    public StaendeByElementsQuery(List<String> elementIds) {
        this.elementIds = elementIds;
    }

    @Override
    protected SqlQuery buildQuery(LoadMode loadMode) {

        // The subquery is written into the same builder, so the appended parentheses are what make
        // it the operand of IN.
        SelectBuilder selectBuilder = buildBaseQuery().where()
                .appendTerm(SqlHelper.qualify("STAENDE", "ID"))
                .in()
                .appendTerm("(")
                .selectColumn(SqlHelper.qualify("STAENDE_KARTENELEMENTE_REL", "STAND_ID"))
                .fromTable("STAENDE_KARTENELEMENTE_REL")
                .where()
                .whereIn("STAENDE_KARTENELEMENTE_REL", "KARTENELEMENT_ID", elementIds)
                .appendTerm(")");

        // Only buildQuery is overridden, so lookups by id still use the inherited, unfiltered
        // query.
        return selectBuilder.build();
    }
}
