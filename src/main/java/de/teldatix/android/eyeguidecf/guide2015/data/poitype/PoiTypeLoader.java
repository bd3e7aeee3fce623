/*
 * Loads PoiType entities from the POITYPEN table with every column selected. LoadMode changes
 * nothing here, because both queries select * and createEntity always calls readBasic.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.poitype;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class PoiTypeLoader extends AbstractRepository {
    @Override
    public Class getEntityClass() {
        return PoiType.class;
    }

    @Override
    protected Entity createEntity(LoadMode mode, Cursor cursor) {
        return new PoiType().readBasic(cursor);
    }

    @Override
    protected SqlQuery buildQueryFor(LoadMode mode, String id) {
        // Single-row lookup whose WHERE clause matches POITYPEN.ID to the given id.
        return
                new SelectBuilder()
                        .selectColumn("*")
                        .fromTable("POITYPEN")
                        .where()
                        .whereEquals("POITYPEN", "ID", id)
                        .build();

    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        // Has no WHERE and no ORDER BY, so the database decides the row order. Callers that want
        // name order can sort with PoiType's Comparable.
        return
                new SelectBuilder()
                        .selectColumn("*")
                        .fromTable("POITYPEN")
                        .build();


    }


}
