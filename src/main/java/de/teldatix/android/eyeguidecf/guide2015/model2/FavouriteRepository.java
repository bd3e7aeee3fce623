/*
 * Repository base that joins a base table with the FAVOURITES table and keeps rows whose STATE has
 * any of the given bits set. The join matches the base id to ENTITY_ID and matches ENTITY_TYPE to
 * the type derived from getEntityClass, passed as a bound parameter. Results are ordered by
 * S_ORDER. The default helpers use states 4 and 8.
 */
package de.teldatix.android.eyeguidecf.guide2015.model2;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.favourite.EntityType;

public abstract class FavouriteRepository extends AbstractRepository {
    protected FavouriteRepository() {
    }

    protected SelectBuilder appendFavouriteStates(SelectBuilder builder, String baseTableName, String baseTableIdColumnName, int[] states) {
        builder.appendTerm(SqlHelper.qualify(baseTableName, baseTableIdColumnName)).appendTerm("=")
                .appendTerm(SqlHelper.qualify("FAVOURITES", "ENTITY_ID")).and()
                .appendTerm(SqlHelper.qualify("FAVOURITES", "ENTITY_TYPE")).appendTerm("=").appendParam(EntityType.fromEntityClass(getEntityClass()).toString()).and();

        // The parentheses keep the or-joined state tests from binding with the preceding and
        // terms.
        builder.appendTerm("(");

        // Each state gets a whereBitAnd test, and tests are joined by or only between neighbours,
        // so {4, 8} yields two tests joined by a single or.
        for (int i = 0; i < states.length; i++) {
            builder.whereBitAnd("FAVOURITES", "STATE", states[i]);
            if (i != states.length - 1) {
                builder.or();
            }
        }

        return builder.appendTerm(")").orderByColumn("FAVOURITES", "S_ORDER");
    }

    protected SelectBuilder appendFavouriteFilter(SelectBuilder builder, String baseTableName, String baseTableIdColumnName) {
        // Of the three flags that FlagUtils.nextFlagState cycles through, 4 and 8 are included
        // here and 2 is left out.
        int[] states = new int[]{4, 8};
        return appendFavouriteStates(builder, baseTableName, baseTableIdColumnName, states);
    }

    protected SelectBuilder buildFavouriteQuery(String selectedColumnName, String baseTableName, String baseTableIdColumnName, int[] states) {
        // The comma lists both tables in from, and appendFavouriteStates adds the join condition
        // after where.
        SelectBuilder builder = new SelectBuilder().selectColumn(selectedColumnName).fromTable(baseTableName).appendTerm(",").appendTerm("FAVOURITES").where();

        appendFavouriteStates(builder, baseTableName, baseTableIdColumnName, states);
        return builder;
    }

    protected SelectBuilder buildDefaultFavouriteQuery(String selectedColumnName, String baseTableName, String baseTableIdColumnName) {
        return buildFavouriteQuery(selectedColumnName, baseTableName, baseTableIdColumnName, new int[]{4, 8});

    }
}
