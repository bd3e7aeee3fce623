/*
 * Repository for booths attached to favourite companies. buildQuery wraps the nested subquery from
 * BoothQuery.applyStandFilter in an IN clause on the stand table's ID. createEntity turns each
 * returned row into a Staende object filled from the cursor.
 */
package de.teldatix.android.eyeguidecf.guide2015.booth;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class BoothLoader extends AbstractRepository {

	@Override
	public Class getEntityClass() {
		return Staende.class;
	}

	@Override
	protected Entity createEntity(LoadMode mode, Cursor cursor) {
		return new Staende().fillFromCursor(cursor);
	}

	@Override
	protected SqlQuery buildQueryFor(LoadMode mode, String id) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected SqlQuery buildQuery(LoadMode mode) {
		// applyStandFilter supplies only the inner select; the parentheses around it are opened
		// here and closed after the call.
		SelectBuilder iselect = new SelectBuilder().selectColumn("*").fromTable("STAENDE").where().
				appendTerm(SqlHelper.qualify("STAENDE", "ID")).in().appendTerm("(");
		return BoothQuery.applyStandFilter(iselect).appendTerm(")").build();
	}

}
