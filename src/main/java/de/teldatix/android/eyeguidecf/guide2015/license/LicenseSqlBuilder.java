/*
 * Repository that reads licenses from LIZENZEN by assembling select statements term by term. One
 * query returns a single license by id, and the other returns all licenses sorted by their sort
 * key. It also publishes the qualified column list that other license queries reuse.
 */
package de.teldatix.android.eyeguidecf.guide2015.license;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class LicenseSqlBuilder extends AbstractRepository {

	/**
	 * Comma-separated list of the six qualified columns that License.loadFromCursor reads.
	 */
	public static final String	COLUMNS	= SqlHelper.qualify("LIZENZEN", "ID") + ","
			+ SqlHelper.qualify("LIZENZEN", "NAME") + ","
			+ SqlHelper.qualify("LIZENZEN", "INFO") + ","
			+ SqlHelper.qualify("LIZENZEN", "LOGO") + ","
			+ SqlHelper.qualify("LIZENZEN", "S_ORDER") + ","
			+ SqlHelper.qualify("LIZENZEN", "FLAGS");

	/**
	 * Identical to COLUMNS, so every mode selects the same columns.
	 */
	public static final String	DEFAULT_COLUMNS	= COLUMNS;

	@Override
	protected Entity createEntity(LoadMode mode, Cursor cursor) {
		if (mode == LoadMode.LIST) {
			return new License().loadFromCursor(cursor);
		} else {
			return new License().fillFromCursor(cursor);
		}
	}

	protected String selectColumns(LoadMode mode) {
		return mode == LoadMode.LIST ? COLUMNS : DEFAULT_COLUMNS;
	}

	@Override
	protected SqlQuery buildQueryFor(LoadMode mode, String id) {
		SelectBuilder builder = new SelectBuilder("select");
		// The id is added with appendParam rather than appendTerm, unlike every other part of the
		// statement.
		return builder.appendTerm(selectColumns(mode)).appendTerm("from").appendTerm("LIZENZEN").appendTerm("where")
				.appendTerm(SqlHelper.qualify("LIZENZEN", "ID")).appendTerm("=").appendParam(id).build();
	}

	@Override
	protected SqlQuery buildQuery(LoadMode mode) {
		SelectBuilder builder = new SelectBuilder("select");
		// The sort column is appended as a term, so the value after "order by" is a column
		// reference.
		return builder.appendTerm(selectColumns(mode)).appendTerm("from").appendTerm("LIZENZEN")
				.appendTerm("order by").appendTerm(SqlHelper.qualify("LIZENZEN", "S_ORDER")).build();
	}

	@Override
	public Class getEntityClass() {
		return License.class;
	}

}
