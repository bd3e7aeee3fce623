/*
 * Loads the exhibitors that share a given main exhibitor, leaving out one exhibitor id. Unlike the
 * base class's default query, it applies no PARENT_ID filter and no ordering, and it inherits
 * column choice and entity creation unchanged.
 */
package de.teldatix.android.eyeguidecf.guide2015.exhibitor;

import static de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper.qualify;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public final class RelatedExhibitorQuery extends ExhibitorBaseQuery {

  private final String excludedId;
  private final String mainExhibitorId;

  public RelatedExhibitorQuery(String excludedId, String mainExhibitorId) {
    this.excludedId = excludedId;
    this.mainExhibitorId = mainExhibitorId;
  }

  @Override
  protected SqlQuery buildQuery(LoadMode mode) {
    return new SelectBuilder("select")
      .appendTerm(columnsFor(mode))
      .appendTerm("from").appendTerm("FIRMEN")
      .appendTerm("where")
      .appendTerm(qualify("FIRMEN", "HAUPTAUSSTELLER_ID"))
      .appendTerm("=").appendParam(mainExhibitorId)
      .appendTerm("and").appendTerm(qualify("FIRMEN", "ID"))
      .appendTerm("<>").appendParam(excludedId)
      .build();
  }
}
