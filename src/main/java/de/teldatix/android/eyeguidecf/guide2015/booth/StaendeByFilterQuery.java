/*
 * Loads the booths whose id is returned by a subquery built from a MultiValueEntity. Its category
 * names the table, its description names the column selected as booth id, and its subtitle and
 * caption give the column and value each row must equal.
 */
package de.teldatix.android.eyeguidecf.guide2015.booth;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.MultiValueEntity;

public class StaendeByFilterQuery extends  StaendeQuery {
    final MultiValueEntity source;

    public StaendeByFilterQuery(MultiValueEntity source) {
        this.source = source;
    }

    @Override
    protected SqlQuery buildQuery(LoadMode loadMode) {

        // The parentheses around the inline subquery turn it into the operand of IN; buildQueryFor
        // is inherited and ignores this filter.
        SelectBuilder selectBuilder = buildBaseQuery().where()
                .appendTerm(SqlHelper.qualify("STAENDE", "ID"))
                .in()
                .appendTerm("(")
                .selectColumn(SqlHelper.qualify(source.getCategory(), source.getDescription()))
                .fromTable(source.getCategory())
                .where()
                .whereEquals(source.getCategory(), source.getSubtitle(), source.getCaption())
                .appendTerm(")");
        
        return selectBuilder.build();
    }
}
