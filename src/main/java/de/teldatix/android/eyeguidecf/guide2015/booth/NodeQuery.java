/*
 * Base for queries on the KNOTEN table that yield MapElement entities. In LIST mode it selects
 * LIST_COLUMNS and builds entities with fromCursor. In any other mode it selects DETAIL_COLUMNS
 * and uses fromCursorWithElement. Subclasses append their conditions to baseQuery.
 */
package de.teldatix.android.eyeguidecf.guide2015.booth;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

import static de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper.qualify;

public abstract class NodeQuery extends AbstractRepository {
    /**
     * These are qualified KNOTEN columns. KARTENELEMENT_ID is selected here, but
     * MapElement.fromCursor does not read it.
     */
    public final static String LIST_COLUMNS
            = qualify("KNOTEN", "ID") + "," +
            qualify("KNOTEN", "ORIGIN_X") + "," +
            qualify("KNOTEN", "ORIGIN_Y") + "," +
            qualify("KNOTEN", "X") + "," +
            qualify("KNOTEN", "Y") + "," +
            qualify("KNOTEN", "ORIGIN_MAP_ID") + "," +
            qualify("KNOTEN", "KARTENELEMENT_ID") + "," +
            qualify("KNOTEN", "TYPE");
    public final static String DETAIL_COLUMNS 
            = NodeQuery.LIST_COLUMNS + "," + qualify("KNOTEN", "NAME");

    protected NodeQuery() {}

    @Override
    protected Entity createEntity(LoadMode mode, Cursor row) {
        // The reader chosen here must match getSelectColumns, because fromCursorWithElement needs
        // NAME from DETAIL_COLUMNS.
        return mode == LoadMode.LIST ? 
                new MapElement().fromCursor(row) 
                : new MapElement().fromCursorWithElement(row);
    }
    
    protected String getSelectColumns(LoadMode mode) {
        return mode == LoadMode.LIST ? NodeQuery.LIST_COLUMNS : NodeQuery.DETAIL_COLUMNS;
    }

    /**
     * Ends with an open WHERE, so every subclass must append at least one condition.
     */
    protected SelectBuilder baseQuery(LoadMode mode) {
        return new SelectBuilder()
                    .selectColumn(getSelectColumns(mode))
                    .fromTable("KNOTEN")
                    .where();
    }

    @Override
    public Class getEntityClass() {
        return MapElement.class;
    }
}
