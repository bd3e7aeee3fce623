/*
 * Lists KNOTEN nodes that have no map element or whose type is one of a fixed set of codes.
 */
package de.teldatix.android.eyeguidecf.guide2015.booth;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class SpecialNodesQuery extends NodeQuery {

    @Override
    protected SqlQuery buildQueryFor(LoadMode mode, String entityId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        // The conditions are chained with OR under baseQuery's WHERE. A node matches if
        // KARTENELEMENT_ID is NULL or TYPE equals any of 94 to 99.
        return baseQuery(mode)
                .whereIsNull("KNOTEN", "KARTENELEMENT_ID")
                .or()
                .whereEquals("KNOTEN", "TYPE", Integer.toString(96))
                .or()
                .whereEquals("KNOTEN", "TYPE", Integer.toString(98))
                .or()
                .whereEquals("KNOTEN", "TYPE", Integer.toString(99))
                .or()
                .whereEquals("KNOTEN", "TYPE", Integer.toString(97))
                .or()
                .whereEquals("KNOTEN", "TYPE", Integer.toString(95))
                .or()
                .whereEquals("KNOTEN", "TYPE", Integer.toString(94))
                .build();
    }
}
