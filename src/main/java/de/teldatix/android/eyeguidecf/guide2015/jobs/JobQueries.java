/*
 * Builds the SQL for loading jobs from the JOBS table and turns result rows into Job objects. The
 * two column lists mirror the two Job loaders: LIST_COLUMNS supplies what load reads and
 * DETAIL_COLUMNS adds what loadDetails reads. columnsFor picks between them by load mode, and the
 * subclasses reuse it together with createEntity, changing only how rows are selected.
 */
package de.teldatix.android.eyeguidecf.guide2015.jobs;

import static de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper.qualify;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

import java.util.ArrayList;

/**
 * Jobabfragen.
 */
public class JobQueries extends AbstractRepository {

	/* ========================================================================================== */
	/* Constants
	/* ========================================================================================== */
	public static final String LIST_COLUMNS =
			qualify("JOBS", "ID") + "," +
					qualify("JOBS", "FIRMA_ID") + "," +
					qualify("JOBS", "TITEL") + "," +
					qualify("JOBS", "LOGO") + "," +
					qualify("JOBS", "S_ORDER") + "," +
					qualify("JOBS", "FLAGS");
	/**
	 * Starts with every list column, since loadDetails calls load before reading the detail
	 * fields.
	 */
	public static final String DETAIL_COLUMNS = LIST_COLUMNS + "," +
			qualify("JOBS", "INFO") + "," +
			qualify("JOBS", "ORT") + "," +
			qualify("JOBS", "GEHALT") + "," +
			qualify("JOBS", "VDATUM") + "," +
			qualify("JOBS", "SDATUM") + "," +
			qualify("JOBS", "URL");

	/* ========================================================================================== */
	/* Methods
	/* ========================================================================================== */

	@Override
	protected Entity createEntity(LoadMode loadMode, Cursor cursor) {
		return (loadMode == LoadMode.LIST) ? new Job().load(cursor) : new Job().loadDetails(cursor);
	}

	protected String columnsFor(LoadMode loadMode) {
		return (loadMode == LoadMode.LIST) ? LIST_COLUMNS : DETAIL_COLUMNS;
	}

	@Override
	protected SqlQuery buildQueryFor(LoadMode loadMode, String id) {
		// Selects the single job whose ID equals the given id, which is bound as a query parameter
		// rather than spliced into the SQL text.
		final SelectBuilder builder = new SelectBuilder("select");
		builder.appendTerm(columnsFor(loadMode)).appendTerm("from").appendTerm("JOBS").appendTerm("where")
				.appendTerm(qualify("JOBS", "ID")).appendTerm("=").appendParam(id);
		return builder.build();
	}

	@Override
	protected SqlQuery buildQuery(LoadMode loadMode) {
		// Loads every job, ordered by the S_ORDER sort key that Job.getTitle also returns.
		final SelectBuilder builder = new SelectBuilder("select");
		// The sort column is appended as a term.
		builder.appendTerm(columnsFor(loadMode)).appendTerm("from").appendTerm("JOBS").appendTerm("order by").appendTerm(qualify("JOBS", "S_ORDER"));
		return builder.build();
	}

	public final ArrayList<String> queryIds(String column) {
		// Returns the distinct values of the caller's column across all of JOBS; only the table is
		// fixed here.
		return findDistinctValues(column, "JOBS");
	}

	@Override
	public Class getEntityClass() {
		return Job.class;
	}
}
