/*
 * Lists KNOTEN nodes of one type, always with the detail columns and sorted by node name.
 */
package de.teldatix.android.eyeguidecf.guide2015.booth;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class NodeByTypeQuery extends NodeQuery {
    final int type;

    public NodeByTypeQuery(int type) {
        this.type = type;
    }

    @Override
    protected SqlQuery buildQueryFor(LoadMode mode, String entityId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    protected Entity createEntity(LoadMode mode, Cursor row) {
        // Ignores the mode, so even LIST loads get the element id and name.
        return new MapElement().fromCursorWithElement(row);
    }
    
    @Override
    protected String getSelectColumns(LoadMode mode) {
        // Must stay in step with createEntity, because fromCursorWithElement reads NAME.
        return DETAIL_COLUMNS;
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        // The type goes in as its decimal string, for example 96 becomes "96".
        return baseQuery(mode)
                .whereEquals("KNOTEN", "TYPE", Integer.toString(type))
                .orderByColumn("KNOTEN", "NAME")
                .build();
    }
}
