/*
 * Lists and counts the jobs linked to one theme through the JOBS_THEMEN_REL table. buildSubquery
 * produces the shared part, from JOBS where the job id is among those related to the theme,
 * ordered by S_ORDER. buildQuery and toQuery each append it after their own select list.
 */
package de.teldatix.android.eyeguidecf.guide2015.jobs;

import static de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper.qualify;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Queryable;

/**
 * Jobabfrage für ein Thema.
 */
public class JobsByThemeQuery extends JobQueries implements Queryable {

	final String themeId;

	public JobsByThemeQuery(String themeId) {
		this.themeId = themeId;
	}

	protected SelectBuilder appendThemeFilter(SelectBuilder builder) {
		// The theme id is bound as a parameter rather than written into the SQL text.
		return builder.raw("select").appendTerm(qualify("JOBS_THEMEN_REL", "JOB_ID"))
				.appendTerm("from").appendTerm("JOBS_THEMEN_REL").appendTerm("where").appendTerm(qualify("JOBS_THEMEN_REL", "THEMA_ID")).
				appendTerm("=").appendParam(themeId);
	}

	@Override
	protected SqlQuery buildQuery(LoadMode loadMode) {
		final SelectBuilder builder = new SelectBuilder("select");
		builder.appendTerm(columnsFor(loadMode)).appendQuery(buildSubquery());
		return builder.build();
	}

	private SqlQuery buildSubquery() {
		final SelectBuilder builder = new SelectBuilder("from");
		builder.appendTerm("JOBS").appendTerm("where").appendTerm(qualify("JOBS", "ID")).appendTerm("in").raw("(");
		// The sort column is appended as a term.
		appendThemeFilter(builder).raw(")").appendTerm("order by").appendTerm(qualify("JOBS", "S_ORDER"));
		return builder.build();
	}

	@Override
	public SqlQuery toQuery() {
		final SelectBuilder builder = new SelectBuilder("select");
		// The count reuses the listing subquery, order by included, so it counts the same jobs
		// buildQuery would list for this theme.
		builder.appendTerm("count").appendTerm("(*) as count ").appendQuery(buildSubquery());
		return builder.build();
	}
}
