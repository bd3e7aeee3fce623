/*
 * Lists lectures tagged with any of the given topic IDs, using a subquery on VORTRAEGE_THEMEN_REL
 * inside an ID in (...) clause, ordered by the shared ordering. The single-ID constructor wraps
 * its argument in a one-element array.
 */
package de.teldatix.android.eyeguidecf.guide2015.lecture;

import java.util.Arrays;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class TopicLectureQuery extends LectureQuery {

	final String[] topicIds;

	public TopicLectureQuery(final String[] topicIds) {
		super();
		this.topicIds = topicIds;
	}

	public TopicLectureQuery(final String themeId) {
		this(new String[] { themeId });
	}

	protected SelectBuilder filterByTopic(final SelectBuilder builder) {
		builder.raw("select")
				.appendTerm(SqlHelper.qualify("VORTRAEGE_THEMEN_REL", "VORTRAG_ID"))
				.appendTerm("from")
				.appendTerm("VORTRAEGE_THEMEN_REL")
				.appendTerm("where")
				.appendTerm(SqlHelper.qualify("VORTRAEGE_THEMEN_REL", "THEMA_ID"));
		// A single topic is compared with =, while several use in: ["t1"] gives THEMA_ID = t1, and
		// ["t1", "t2"] gives THEMA_ID in (t1, t2). topicIds must not be null.
		if (topicIds.length == 1) {
			return builder
					.appendTerm("=")
					.appendParam(topicIds[ 0 ]);
		} else {
			return builder
					.in()
					.appendTerm("(")
					.appendParams(Arrays.asList(topicIds))
					.appendTerm(")");
		}
	}

	@Override
	protected SqlQuery buildQuery(final LoadMode mode) {
		final SelectBuilder builder =
				new SelectBuilder("select")
						.appendTerm(columnsFor(mode))
						.appendTerm("from")
						.appendTerm("VORTRAEGE")
						.appendTerm("where")
						.appendTerm(SqlHelper.qualify("VORTRAEGE", "ID"))
						.appendTerm("in")
						.raw("(");
		filterByTopic(builder).raw(")");
		return orderBy(builder).build();
	}
}
