/*
 * Builds lecture queries from a list of criteria plus groups of topic IDs. buildWhere composes the
 * shared where and order-by tail; buildQuery places it after a column select, and toQuery places
 * it after a row count.
 */
package de.teldatix.android.eyeguidecf.guide2015.lecture;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.Criterion;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Queryable;

public final class FilterLectureQuery extends LectureQuery implements Queryable {

	/**
	 * Each inner list is one group of topic IDs, and a lecture must belong to at least one topic
	 * of every group. The collection itself may be null.
	 */
	final Collection<List<String>> topicIdSets;

	final List<Criterion> filters;

	public FilterLectureQuery(final Collection<List<String>> topicIds, final List<Criterion> filters) {
		super();
		this.topicIdSets = topicIds;
		this.filters = filters;
	}

	private SelectBuilder appendTopicSet(SelectBuilder builder, List<String> topicIds) {
		builder.appendTerm("select")
				.appendTerm(SqlHelper.qualify("VORTRAEGE_THEMEN_REL", "VORTRAG_ID"))
				.appendTerm("from")
				.appendTerm("VORTRAEGE_THEMEN_REL")
				.appendTerm("where")
				.appendTerm(SqlHelper.qualify("VORTRAEGE_THEMEN_REL", "THEMA_ID"))
				.appendTerm("in")
				.appendTerm("(")
				.appendParams(topicIds)
				.appendTerm(")");
		return builder;
	}

	@Override
	protected SqlQuery buildQuery(final LoadMode mode) {
		final SelectBuilder builder =
				new SelectBuilder("select")
						.appendTerm(columnsFor(mode))
						.appendTerm("from")
						.appendTerm("VORTRAEGE");
		/* Append generated where-clause */
		builder.appendQuery(buildWhere());
		return builder.build();
	}

	/**
	 * Compose a where-clause from the current list of filters.
	 * 
	 * @return the clauses filtering on all current criteria, followed by the order-by clause.
	 */
	public SqlQuery buildWhere() {
		SelectBuilder builder = new SelectBuilder();
		if (!filters.isEmpty()) {
			for (int i = 0; i < filters.size(); i++) {
				Criterion f = filters.get(i);
				// Each criterion adds its own SQL fragment, followed by appendParam with its
				// pattern. The first criterion opens the where clause and later ones join with
				// and. filters must be non-null, since isEmpty and size are called on it.
				builder.appendTerm(i == 0 ? "where" : "and")
						.appendTerm(f.toSql())
						.appendParam(f.getPattern());
			}
		}
		if ((topicIdSets != null) && (topicIdSets.size() > 0)) {
			Iterator<List<String>> topicIds = topicIdSets.iterator();
			/* keep where for filters active */
			builder.appendTerm((!filters.isEmpty()) ? "and" : "where")
					.appendTerm(SqlHelper.qualify("VORTRAEGE", "ID"))
					.appendTerm("in")
					.appendTerm("(");
			// Groups are combined with intersect. For groups [a, b] and [c] the clause reads ID in
			// (subquery with THEMA_ID in (a, b) intersect subquery with THEMA_ID in (c)), so only
			// lectures tagged with a or b and also with c remain.
			appendTopicSet(builder, topicIds.next());
			while (topicIds.hasNext()) {
				builder.appendTerm("intersect");
				appendTopicSet(builder, topicIds.next());
			}
			builder.appendTerm(")");
		}
		// Ordering is always appended, so with no criteria and no groups the result is just the
		// order-by clause.
		return orderBy(builder).build();
	}

	@Override
	public SqlQuery toQuery() {
		// Counts matching lectures, using the same where and order-by tail that buildQuery uses
		// for the full rows.
		SelectBuilder builder =
				new SelectBuilder("select")
						.countAll()
						.appendTerm("from")
						.appendTerm("VORTRAEGE");
		builder.appendQuery(buildWhere());
		return builder.build();
	}
}
