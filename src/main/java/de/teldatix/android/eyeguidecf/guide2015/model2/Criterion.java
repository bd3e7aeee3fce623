/*
 * One filter condition on a table column, made up of a table, a column, a value and a compare
 * type. toSql renders only the qualified column and its operator, and getPattern supplies the
 * value wrapped in wildcards to match that operator. toJson and fromJson carry all four fields
 * under fixed keys, so the two must stay in step.
 */
package de.teldatix.android.eyeguidecf.guide2015.model2;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class Criterion {
    final String column;
    /**
     * The value is the only field that can change, through setValue. Table, column and compare
     * type are fixed once constructed.
     */
    String value;
    final CompareType compareType;
    final String table;

    public Criterion(String table, String column, String value,
	    CompareType compareType) {
	this.column = column;
	this.value = value;
	this.compareType = compareType;
	this.table = table;
    }

    public String getColumn() {
	return column;
    }

    public String getValue() {
	return value;
    }

    public void setValue(String value) {
	this.value = value;
    }

    public String getTable() {
	return table;
    }

    public String toSql() {
	SelectBuilder builder = new SelectBuilder();
	String qualifiedColumnName = SqlHelper.qualify(table, column);
	builder.appendTerm(qualifiedColumnName).appendTerm(
		compareType == CompareType.NONE ? "=" : "like");
	return builder.toString();
    }

    public String getPattern() {
	switch (this.compareType) {
	    case PRAFIX:
		// The literal text "%%" is appended, so PRAFIX with value "Hall" gives "Hall%%".
		return this.value + "%%";
	    case SUFFIX:
		return "%%" + this.value;
	    case INNER:
		return "%%" + this.value + "%%";
	    default:
		return this.value;
	}
    }

    public JSONObject toJson() throws JSONException {
	JSONObject root = new JSONObject();
	root.put("colName", column);
	root.put("value", value);
	root.put("tableName", table);
	// An enum's toString gives its constant name here, which is what valueOf in fromJson reads
	// back.
	root.put("compareType", compareType.toString());
	return root;
    }

    public static Criterion fromJson(JSONObject root) {
	final String colName = root.optString("colName");
	final String value = root.optString("value");
	final String tableName = root.optString("tableName");
	final String compareType = root.optString("compareType");

	// When compareType is missing or unknown, valueOf throws IllegalArgumentException. The other
	// three fields fall back to empty strings.
	return new Criterion(tableName, colName, value,
		CompareType.valueOf(compareType));
    }

    public enum CompareType {
	/**
	 * The constant names are stored in JSON, so renaming one breaks criteria that were saved
	 * earlier.
	 */
	NONE, PRAFIX, SUFFIX, INNER
    }
}
