/*
 * Lists the lectures linked to one company: an outer select on VORTRAEGE keeps the IDs returned by
 * a subquery on FIRMEN_VORTRAEGE_REL and applies the shared ordering.
 */
package de.teldatix.android.eyeguidecf.guide2015.lecture;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class CompanyLectureQuery extends LectureQuery {

	final String companyId;

	public CompanyLectureQuery(String companyId) {
		this.companyId = companyId;
	}

	protected SelectBuilder filterByCompany(SelectBuilder builder) {
		return builder
				.raw("select")
				.appendTerm(SqlHelper.qualify("FIRMEN_VORTRAEGE_REL", "VORTRAG_ID"))
				.appendTerm("from")
				.appendTerm("FIRMEN_VORTRAEGE_REL")
				.appendTerm("where")
				.whereEquals("FIRMEN_VORTRAEGE_REL", "FIRMA_ID", companyId);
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
		// and the order-by must all be appended to this same instance. No list-mode flag filter is
		// added here.
		orderBy(filterByCompany(builder).raw(")"));
		return builder.build();
	}
}
