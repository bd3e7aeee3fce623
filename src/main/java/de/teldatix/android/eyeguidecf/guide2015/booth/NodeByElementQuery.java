/*
 * Lists KNOTEN nodes that belong to one map element, using NodeQuery's mode-dependent columns and
 * entity building.
 */
package de.teldatix.android.eyeguidecf.guide2015.booth;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class NodeByElementQuery extends NodeQuery {
    final String elementId;

    public NodeByElementQuery(String elementId) {
        this.elementId = elementId;
    }

    @Override
    protected SqlQuery buildQueryFor(LoadMode mode, String entityId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        // This equality is the only term after the WHERE that baseQuery opens.
        return baseQuery(mode)
                .whereEquals("KNOTEN", "KARTENELEMENT_ID", elementId)
                .build();
    }
}
