/*
 * Narrows the press info list to one firm by overriding only buildQuery with a FIRMA_ID filter.
 * Lookup by single ID and row reading are inherited from PressInfoBaseLoader.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.pressinfo;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public final class PressInfoByFirmLoader extends PressInfoBaseLoader {
    private String firmId;

    public PressInfoByFirmLoader(String firmIdToFilterBy) {
        firmId = firmIdToFilterBy;
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        // Uses the same columns and the same title-then-date order as the base list query, plus an
        // equality test on FIRMA_ID.
        return new SelectBuilder()
                .selectColumn(mode == LoadMode.LIST ? LIST_COLUMNS : DETAIL_COLUMNS)
                .fromTable("PRESSEINFOS")
                .where().whereEquals("PRESSEINFOS", "FIRMA_ID", firmId)
                .orderByColumns("PRESSEINFOS", new String[]{"TITEL", "DATUMZEIT"})
                .build();
    }

    @Override
    public Class getEntityClass() {
        return PressInfo.class;
    }
}
