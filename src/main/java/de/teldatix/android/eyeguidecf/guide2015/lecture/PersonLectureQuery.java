/*
 * Lists the lectures linked to one person through VORTRAEGE_PERSONEN_REL. The outer select keeps
 * the IDs found by the subquery and applies the shared ordering.
 */
package de.teldatix.android.eyeguidecf.guide2015.lecture;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class PersonLectureQuery extends LectureQuery {

	final String personId;

	public PersonLectureQuery(String personId) {
		this.personId = personId;
	}

	protected SelectBuilder filterByPerson(SelectBuilder builder) {
		return builder
				.raw("select")
				.appendTerm(SqlHelper.qualify("VORTRAEGE_PERSONEN_REL", "VORTRAG_ID"))
				.appendTerm("from")
				.appendTerm("VORTRAEGE_PERSONEN_REL")
				.appendTerm("where")
				.whereEquals("VORTRAEGE_PERSONEN_REL", "PERSON_ID", personId);
	}

	@Override
	protected SqlQuery buildQuery(LoadMode mode) {
		SelectBuilder builder =
				new SelectBuilder("select")
						.appendTerm(columnsFor(mode))
						.appendTerm("from")
						.appendTerm("VORTRAEGE")
						.appendTerm("where")
						.appendTerm(SqlHelper.qualify("VORTRAEGE", "ID"))
						.appendTerm("in")
						.raw("(");
		// The builder itself is built on the next line, so the subquery, the closing parenthesis
		// and the order-by must be appended to this same instance. No list-mode flag filter is
		// added here.
		orderBy(filterByPerson(builder).raw(")"));
		return builder.build();
	}
}
