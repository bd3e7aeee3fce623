/*
 * Loads Person entities from the PERSONEN table, optionally limited to persons tied to one role.
 * The base repository asks buildQuery or buildQueryFor for SQL and then calls createEntity for
 * each cursor row. The column constants chosen by LoadMode match exactly the columns that
 * Person.readBasic and readDetail read, so both must change together. PersonLoader reuses the same
 * constants.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.person;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class PersonByRoleLoader extends AbstractRepository {

    /**
     * Each column is passed through SqlHelper.qualify with the PERSONEN table. These seven entries
     * are exactly the ones readBasic reads.
     */
    public static final String PERSON_LIST_COLUMNS = SqlHelper.qualify("PERSONEN", "ID") + "," +
            SqlHelper.qualify("PERSONEN", "ANZEIGENAME") + "," +
            SqlHelper.qualify("PERSONEN", "VORNAME") + "," +
            SqlHelper.qualify("PERSONEN", "NACHNAME") + "," +
            SqlHelper.qualify("PERSONEN", "POSITION") + "," +
            SqlHelper.qualify("PERSONEN", "FIRMA") + "," +
            SqlHelper.qualify("PERSONEN", "BILD");

    /**
     * The list columns plus the seven columns that readDetail reads after readBasic.
     */
    public static final String PERSON_DETAIL_COLUMNS = PERSON_LIST_COLUMNS + "," +
            SqlHelper.qualify("PERSONEN", "WEB") + "," +
            SqlHelper.qualify("PERSONEN", "EMAIL") + "," +
            SqlHelper.qualify("PERSONEN", "TITEL") + "," +
            SqlHelper.qualify("PERSONEN", "TELEFON") + "," +
            SqlHelper.qualify("PERSONEN", "MOBILTELEFON") + "," +
            SqlHelper.qualify("PERSONEN", "FAX") + "," +
            SqlHelper.qualify("PERSONEN", "INFO");

    /**
     * Null means no role filter. It is set only through the constructors.
     */
    String role;

    public PersonByRoleLoader() {
        // With no role, buildQuery returns every person.
        this(null);
    }

    public PersonByRoleLoader(String roleToFilterBy) {
        role = roleToFilterBy;
    }

    @Override
    protected Entity createEntity(LoadMode mode, Cursor cursor) {
        // DETAIL reads all fields, and any other mode reads only the list fields. This matches the
        // column choice in both query builders.
        if (mode == LoadMode.DETAIL) {
            return new Person().readDetail(cursor);
        }
        return new Person().readBasic(cursor);
    }

    @Override
    protected SqlQuery buildQueryFor(LoadMode mode, String id) {
        // Looks up one person by ID without applying the role filter, so a role-bound loader still
        // finds a person outside that role by ID.
        return new SelectBuilder()
                .selectColumn(mode == LoadMode.DETAIL ? PERSON_DETAIL_COLUMNS : PERSON_LIST_COLUMNS)
                .fromTable("PERSONEN")
                .where().whereEquals("PERSONEN", "ID", id)
                .build();
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        SelectBuilder b = new SelectBuilder()
                .selectColumn(mode == LoadMode.DETAIL ? PERSON_DETAIL_COLUMNS : PERSON_LIST_COLUMNS)
                .fromTable("PERSONEN");

        // Only persons linked with the role through a company or a talk
        if (role != null) {
            // Two IN subqueries are joined by OR, so a person matches if either relation table
            // lists its ID under the role. For example, a person linked with that role only
            // through a talk is still included.
            b = b.where()
                    .appendTerm(SqlHelper.qualify("PERSONEN", "ID")).in().appendTerm("(")
                    .selectColumn("PERSON_ID")
                    .fromTable("FIRMEN_PERSONEN_REL")
                    .where().whereEquals("FIRMEN_PERSONEN_REL", "ROLLE", role)
                    .appendTerm(")")
                    .or()
                    .appendTerm(SqlHelper.qualify("PERSONEN", "ID")).in().appendTerm("(")
                    .selectColumn("PERSON_ID")
                    .fromTable("VORTRAEGE_PERSONEN_REL")
                    .where().whereEquals("VORTRAEGE_PERSONEN_REL", "ROLLE", role)
                    .appendTerm(")");
        }

        // Results are sorted by display name whether or not the role filter applies.
        return b.orderByColumn("PERSONEN", "ANZEIGENAME").build();
    }

    @Override
    public Class getEntityClass() {
        return Person.class;
    }

}
