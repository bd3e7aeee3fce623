/*
 * Lists the KARTENELEMENTE rows linked to one stand through STAENDE_KARTENELEMENTE_REL, as Stand
 * entities.
 */
package de.teldatix.android.eyeguidecf.guide2015.booth;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

import static de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper.qualify;

public class StandElementsQuery extends ElementQuery {

    final String standId;

    public StandElementsQuery(String standId) {
        // With a null map id and type -1, buildBaseSelect adds no filter, so the IN condition
        // follows WHERE directly without AND.
        super(null);
        this.standId = standId;
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        // The parenthesised subselect yields the element ids related to standId. The outer query
        // keeps only elements whose ID is among them.
        return buildBaseSelect()
                .appendTerm(qualify("KARTENELEMENTE", "ID"))
                .in()
                .appendTerm("(")
                .selectColumn("KARTENELEMENT_ID")
                .fromTable("STAENDE_KARTENELEMENTE_REL")
                .where()
                .whereEquals("STAENDE_KARTENELEMENTE_REL", "STAND_ID", standId)
                .appendTerm(")")
                .build();
    }
}
