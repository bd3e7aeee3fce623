/*
 * Narrows the job listing to one company by matching the FIRMA_ID column against the id given at
 * construction. Only the listing query is replaced; fetching a single job by id and turning rows
 * into Job objects come from JobQueries unchanged.
 */
package de.teldatix.android.eyeguidecf.guide2015.jobs;

import static de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper.qualify;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

/**
 * Abfrage für Firmenstellen.
 */
public class JobsByCompanyQuery extends JobQueries {

	/* ========================================================================================== */
	/* Members
	/* ========================================================================================== */
	final String companyId;

	/* ========================================================================================== */
	/* Constructor
	/* ========================================================================================== */
	public JobsByCompanyQuery(String companyId) {
		this.companyId = companyId;
	}

	/* ========================================================================================== */
	/* Methods
	/* ========================================================================================== */
	@Override
	protected SqlQuery buildQuery(LoadMode loadMode) {
		final SelectBuilder builder = new SelectBuilder();
		// Built with the builder's select, from and orderByColumn helpers into the shape select
		// columns from JOBS where JOBS.FIRMA_ID = company id order by JOBS.S_ORDER, with the
		// company id bound as a parameter, so rows keep the same order as the unfiltered listing.
		builder.select().appendTerm(columnsFor(loadMode)).from().appendTerm("JOBS").appendTerm("where").appendTerm(qualify("JOBS", "FIRMA_ID"))
				.appendTerm("=")
				.appendParam(companyId).orderByColumn("JOBS", "S_ORDER");
		return builder.build();
	}
}
