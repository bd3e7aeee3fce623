/*
 * Template for a table-backed repository that reads from the SecureDatabase singleton. Subclasses
 * supply the SQL through buildQuery and buildQueryFor and turn a cursor row into an entity through
 * createEntity. The final find method and the overridable findAll run those queries and map the
 * rows. findDistinctValues is a helper for subclasses that builds its own SQL.
 */
package de.teldatix.android.eyeguidecf.guide2015.model2;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SecureDatabase;
import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;

import java.util.ArrayList;

public abstract class AbstractRepository implements Repository {
    @Override
    public final Entity find(LoadMode loadMode, String uuid) {
        SqlQuery query = buildQueryFor(loadMode, uuid);
        // A null query from buildQueryFor makes find return null without touching the database.
        return findByQuery(loadMode, query);
    }

    public final Entity findByQuery(LoadMode loadMode, SqlQuery query) {
        if (query == null) {
            return null;
        }
        SecureDatabase db = SecureDatabase.getInstance();
        Cursor cursor = db.query(query.getSql(), query.getArgs());
        Entity result = null;
        if (cursor != null) {
            // Only the first row is used, and any further rows are ignored. With no rows the
            // result stays null.
            if (cursor.moveToFirst()) {
                result = createEntity(loadMode, cursor);
            }
            cursor.close();
        }
        return result;
    }

    @Override
    public ArrayList<Entity> findAll(LoadMode loadMode) {
        SqlQuery query = buildQuery(loadMode);
        if (query == null) {
            // Returning an empty list instead of null lets callers iterate the result without a
            // check.
            return new ArrayList<Entity>();
        }
        SecureDatabase db = SecureDatabase.getInstance();
        Cursor cursor = db.query(query.getSql(), query.getArgs());
        ArrayList<Entity> lectures = new ArrayList<Entity>();
        if (cursor != null) {
            // A fresh cursor sits before the first row, so moveToNext visits every row exactly
            // once. If createEntity moves the cursor itself, rows are skipped.
            while (cursor.moveToNext()) {
                lectures.add(createEntity(loadMode, cursor));
            }
            cursor.close();
        }
        return lectures;
    }

    /**
     * Returns each distinct value of one column in ascending order, read back by the unqualified
     * column name.
     */
    protected final ArrayList<String> findDistinctValues(String columnName, String table) {

        String columnQualifiedColumnName = SqlHelper.qualify(table,
                columnName);

        // The selected column is unqualified, but the order-by column is qualified. It is appended
        // as a term so that it reaches the SQL as a column reference.
        SqlQuery query = new SelectBuilder("select").appendTerm("DISTINCT")
                .appendTerm(columnName).appendTerm("from").appendTerm(table)
                .appendTerm("order by")
                .appendTerm(columnQualifiedColumnName + " ASC")
                .build();
        // If build yields null, the caller gets an empty list and no query runs.
        if (query == null) {
            return new ArrayList<String>();
        }
        SecureDatabase db = SecureDatabase.getInstance();
        Cursor cursor = db.query(query.getSql(), query.getArgs());
        ArrayList<String> values = new ArrayList<String>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                values.add(SqlHelper.getString(cursor, columnName, ""));
            }
            cursor.close();
        }
        return values;
    }

    /**
     * Used by findAll; a null return produces an empty list.
     */
    protected abstract SqlQuery buildQuery(LoadMode loadMode);

    /**
     * Used by find with the requested uuid; a null return makes find return null.
     */
    protected abstract SqlQuery buildQueryFor(LoadMode loadMode, String uuid);

    /**
     * Called with the cursor already on a row. The caller closes the cursor afterwards, so an
     * implementation should neither close nor advance it.
     */
    protected abstract Entity createEntity(LoadMode loadMode, Cursor cursor);

}
