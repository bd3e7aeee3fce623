/*
 * Lists the map elements on one map that belong to stands of firms tagged with a given theme, as
 * Stand entities.
 */
package de.teldatix.android.eyeguidecf.guide2015.booth;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

import static de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper.qualify;

public class StandThemeElementsQuery extends ElementQuery {

    final String themeId;

    public StandThemeElementsQuery(String themeId, String mapId) {
        super(mapId);
        this.themeId = themeId;
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        // Appends AND after the map filter, then nests three IN subselects: theme id to firm ids
        // in FIRMEN_THEMEN_REL, firm ids to stand ids in FIRMEN_STAENDE_REL, stand ids to element
        // ids in STAENDE_KARTENELEMENTE_REL. The closing ")))" closes all three subselects.
        return buildBaseSelect()
                .and()
                .appendTerm(qualify("KARTENELEMENTE", "ID"))
                .in()
                .appendTerm("(")
                .selectColumn("KARTENELEMENT_ID")
                .fromTable("STAENDE_KARTENELEMENTE_REL")
                .where()
                .appendTerm(qualify("STAENDE_KARTENELEMENTE_REL", "STAND_ID"))
                .in()
                .appendTerm("(")
                .selectColumn("STAND_ID")
                .fromTable("FIRMEN_STAENDE_REL")
                .where()
                .appendTerm(qualify("FIRMEN_STAENDE_REL", "FIRMA_ID"))
                .in()
                .appendTerm("(")
                .selectColumn("FIRMA_ID")
                .fromTable("FIRMEN_THEMEN_REL")
                .where()
                .whereEquals("FIRMEN_THEMEN_REL", "THEMA_ID", themeId)
                .appendTerm(")))")
                .build();
    }
}
