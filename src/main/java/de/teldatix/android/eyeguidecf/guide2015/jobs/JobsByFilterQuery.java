/*
 * Lists and counts jobs that satisfy a list of criteria and a set of theme id groups.
 * buildWhereClause assembles the shared from-and-where part, which buildQuery prefixes with the
 * job columns and toQuery prefixes with a count, so both apply the same filter. Criteria are
 * joined with and, and the id groups are intersected so a job must be linked to at least one theme
 * from every group.
 */
package de.teldatix.android.eyeguidecf.guide2015.jobs;

import static de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper.qualify;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.Criterion;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Queryable;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Job queries filtered by multiple criteria.
 */
public final class JobsByFilterQuery extends JobQueries implements Queryable {

	final Collection<List<String>> idGroups;
	final List<Criterion> filters;

	public JobsByFilterQuery(Collection<List<String>> idGroups, List<Criterion> filters) {
		this.idGroups = idGroups;
		this.filters = filters;
	}

	private SelectBuilder appendIdGroup(SelectBuilder builder, List<String> idGroup) {
		// Adds one subquery yielding the ids of jobs related to any theme in the group, with each
		// theme id bound as a parameter.
		builder.appendTerm("select").appendTerm(qualify("JOBS_THEMEN_REL", "JOB_ID")).
				appendTerm("from").appendTerm("JOBS_THEMEN_REL").appendTerm("where")
				.appendTerm(qualify("JOBS_THEMEN_REL", "THEMA_ID")).appendTerm("in")
				.appendTerm("(").appendParams(idGroup).appendTerm(")");
		return builder;
	}

	@Override
	protected SqlQuery buildQuery(LoadMode loadMode) {
		final SelectBuilder builder = new SelectBuilder("select");
		// No order by is added, unlike the unfiltered listing.
		builder.appendTerm(columnsFor(loadMode)).appendQuery(buildWhereClause());
		return builder.build();
	}

	public SqlQuery buildWhereClause() {
		final SelectBuilder builder = new SelectBuilder("from");
		builder.appendTerm("JOBS");
		if ((filters != null) && (filters.size() > 0)) {
			for (int index = 0; index < filters.size(); index++) {
				final Criterion criterion = filters.get(index);
				// The first criterion opens the where clause and later ones are joined with and;
				// each contributes its own SQL fragment followed by its pattern as a bound
				// parameter.
				builder.appendTerm(index == 0 ? "where" : "and").appendTerm(criterion.toSql()).appendParam(criterion.getPattern());
			}
		}
		if ((idGroups != null) && (idGroups.size() > 0)) {
			final Iterator<List<String>> idGroupIterator = idGroups.iterator();
			// Uses and only when criteria already opened the where clause. Example: no criteria
			// and groups [a, b] and [c] give from JOBS where JOBS.ID in ( subquery for a, b
			// intersect subquery for c ), so only jobs linked to c and to a or b remain.
			builder.appendTerm((filters == null || filters.isEmpty()) ? "where" : "and").appendTerm(qualify("JOBS", "ID")).appendTerm("in").appendTerm("(");
			// the groups are intersected: a job must match every group
			appendIdGroup(builder, idGroupIterator.next());
			while (idGroupIterator.hasNext()) {
				builder.appendTerm("intersect");
				appendIdGroup(builder, idGroupIterator.next());
			}
			builder.appendTerm(")");
		}
		return builder.build();
	}

	@Override
	public SqlQuery toQuery() {
		final SelectBuilder builder = new SelectBuilder("select");
		builder.countAll().appendQuery(buildWhereClause());
		return builder.build();
	}
}
