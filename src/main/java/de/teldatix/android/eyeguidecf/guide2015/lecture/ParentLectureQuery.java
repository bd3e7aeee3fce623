/*
 * Lists the lectures whose PARENT_ID equals the given ID, ordered like the other lecture queries.
 * Unlike the base query, it adds no flag filter in list mode.
 */
package de.teldatix.android.eyeguidecf.guide2015.lecture;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class ParentLectureQuery extends LectureQuery {

	final String parentId;

	public ParentLectureQuery(String parentId) {
		this.parentId = parentId;
	}

	@Override
	protected SqlQuery buildQuery(LoadMode mode) {
		return orderBy(new SelectBuilder("select")
				.appendTerm(columnsFor(mode))
				.appendTerm("from")
				.appendTerm("VORTRAEGE")
				.appendTerm("where")
				.whereEquals("VORTRAEGE", "PARENT_ID", parentId))
				.build();
	}
}
