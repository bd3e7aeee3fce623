/*
 * Repository for edges in the KANTEN table. buildQuery reads every row, buildQueryFor reads the
 * row whose ID equals the given id, and createEntity turns each row into an Edge. All three ignore
 * the load mode.
 */
package de.teldatix.android.eyeguidecf.guide2015.booth;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class EdgeLoader extends AbstractRepository {

	@Override
	protected Entity createEntity(LoadMode mode, Cursor cursor) {
		return new Edge().loadFromCursor(cursor);
	}

	@Override
	protected SqlQuery buildQueryFor(LoadMode mode, String id) {
		// An unknown id yields an empty result set.
		return new SelectBuilder().selectColumn("*").fromTable("KANTEN").
				where().whereEquals("KANTEN", "ID", id).build();
	}

	@Override
	protected SqlQuery buildQuery(LoadMode mode) {
		return new SelectBuilder().selectColumn("*").fromTable("KANTEN").build();
	}

	@Override
	public Class getEntityClass() {
		return Edge.class;
	}

}
