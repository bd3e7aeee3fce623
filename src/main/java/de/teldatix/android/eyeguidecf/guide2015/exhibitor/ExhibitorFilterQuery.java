/*
 * Builds a filtered query over top-level exhibitors, combining free criteria with theme
 * constraints. buildFilterQuery produces a shared tail starting at FROM. buildQuery prefixes that
 * tail with a column list to load rows, and toQuery prefixes it with a count. The inherited map,
 * stand and exhibitor id fields stay null, so createEntity never looks for a stand type.
 */
package de.teldatix.android.eyeguidecf.guide2015.exhibitor;

import static de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper.qualify;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.Criterion;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Queryable;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class ExhibitorFilterQuery extends ExhibitorBaseQuery implements Queryable {

  /**
   * Each list is a group of theme ids, and an exhibitor must have at least one theme from every
   * group.
   */
  final Collection<List<String>> intersections;
  final List<Criterion> filters;

  public ExhibitorFilterQuery(Collection<List<String>> intersections,
                               List<Criterion> filters) {
    this.intersections = intersections;
    this.filters = filters;
  }
  
  private SelectBuilder appendIntersectionClause(SelectBuilder builder, List<String> themeIds) {
    return builder.appendTerm("select")
      .appendTerm(qualify("FIRMEN_THEMEN_REL", "FIRMA_ID"))
      .appendTerm("from").appendTerm("FIRMEN_THEMEN_REL")
      .appendTerm("where").appendTerm(qualify("FIRMEN_THEMEN_REL", "THEMA_ID"))
      .appendTerm("in").appendTerm("(").appendParams(themeIds).appendTerm(")");
  }

  @Override
  protected SqlQuery buildQuery(LoadMode mode) {
    return new SelectBuilder("select")
      .appendTerm(columnsFor(mode))
      .appendQuery(buildFilterQuery())
      .build();
  }
  
  public SqlQuery buildFilterQuery(){
    SelectBuilder builder = new SelectBuilder("from")
        .appendTerm("FIRMEN")
        .appendTerm("where")
        .appendTerm(qualify("FIRMEN", "PARENT_ID"))
        .appendTerm("=").appendParam("-1");
    if (filters != null && filters.size() > 0) {
        for (Criterion criterion : filters) {
          // The criterion's SQL is followed directly by its pattern as a bound parameter, so toSql
          // must end where that value belongs.
          builder.appendTerm("and").appendTerm(criterion.toSql())
            .appendParam(criterion.getPattern());
        }
    }    
    if (intersections != null && intersections.size() > 0) {
      Iterator<List<String>> iterator = intersections.iterator();
        builder.appendTerm("and")
          .appendTerm(qualify("FIRMEN", "ID"))
          .appendTerm("in")
          .appendTerm("(");
          // Groups are joined with INTERSECT: for [[a, b], [c]] the ids are those with theme a or
          // b that also have theme c.
          appendIntersectionClause(builder, iterator.next());
          while (iterator.hasNext()) {
            builder.appendTerm("intersect");
            appendIntersectionClause(builder, iterator.next());
          }
          builder.appendTerm(")");
    }    
    return builder.build();
  }
  @Override
  public SqlQuery toQuery() {
    return new SelectBuilder("select")
      .countAll()
      .appendQuery(buildFilterQuery())
      .build();
  }
}
