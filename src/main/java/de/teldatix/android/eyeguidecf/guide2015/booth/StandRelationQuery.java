/*
 * Finds the map elements of the stands linked to one exhibitor, product or lecture. The
 * constructor picks the relation table and its entity column from the given class. buildQuery
 * nests two IN subselects: entity id to stand ids in the relation table, then stand ids to element
 * ids in STAENDE_KARTENELEMENTE_REL, then the matching KARTENELEMENTE rows. The rows are built as
 * Stand entities.
 */
package de.teldatix.android.eyeguidecf.guide2015.booth;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

import static de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper.qualify;

public class StandRelationQuery extends AbstractRepository {

    private final String entityId;
    private final String relationTable;
    private final String entityColumn;
    private final String standColumn;

    /**
     * Only Exhibitor, Product and Lecture are accepted, compared by exact class equality, so a
     * subclass is rejected. Any other class throws RuntimeException before any field but entityId
     * is set.
     */
    public StandRelationQuery(String entityId, Class cls) {
        this.entityId = entityId;
        if (!cls.equals(Exhibitor.class) && !cls.equals(Product.class) && !cls.equals(Lecture.class)) {
            throw new RuntimeException("Invalid entity class, no stand relation exists for " + cls.toString());
        }
        if (cls.equals(Exhibitor.class)) {
            this.relationTable = "FIRMEN_STAENDE_REL";
            this.entityColumn = "FIRMA_ID";
            this.standColumn = "STAND_ID";
        } else if (cls.equals(Lecture.class)) {
            this.relationTable = "VORTRAEGE_STAENDE_REL";
            this.entityColumn = "VORTRAG_ID";
            this.standColumn = "STAND_ID";
        } else {
            this.relationTable = "PRODUKTE_STAENDE_REL";
            this.entityColumn = "PRODUKT_ID";
            this.standColumn = "STAND_ID";
        }
    }

    @Override
    protected Entity createEntity(LoadMode mode, Cursor row) {
        return new Stand().fromCursor(row);
    }

    @Override
    protected SqlQuery buildQueryFor(LoadMode mode, String entityId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        // The innermost subselect takes standColumn from relationTable where entityColumn equals
        // entityId. The middle one maps those stand ids to element ids. The final "))" closes both
        // subselects, the inner one first.
        return new SelectBuilder()
                .selectColumn("*")
                .fromTable("KARTENELEMENTE")
                .where()
                .appendTerm(qualify("KARTENELEMENTE", "ID"))
                .in()
                .appendTerm("(")
                .selectColumn("KARTENELEMENT_ID")
                .fromTable("STAENDE_KARTENELEMENTE_REL")
                .where()
                .appendTerm(qualify("STAENDE_KARTENELEMENTE_REL", "STAND_ID"))
                .in()
                .appendTerm("(")
                .selectColumn(standColumn)
                .fromTable(relationTable)
                .where()
                .whereEquals(relationTable, entityColumn, entityId)
                .appendTerm("))")
                .build();
    }

    @Override
    public Class getEntityClass() {
        return Stand.class;
    }
}
