/*
 * Builds create, insert, update and delete statements by wrapping a SelectBuilder, so every word
 * gets a leading space and every parameter lands in one argument list. builder() exposes that same
 * SelectBuilder, so where clauses can be chained into a statement.
 */
package de.teldatix.android.eyeguidecf.guide2015.db;

/**
 * a simple sql query builder
 */
public final class StatementBuilder {
    /**
     * Shared with callers through builder(); anything either side appends ends up in one
     * statement.
     */
    SelectBuilder builder = new SelectBuilder();

    public StatementBuilder() {
    }

    public SelectBuilder builder() {
        return builder;
    }

    public StatementBuilder append(String value) {
        builder.appendTerm(value);
        return this;
    }

    public StatementBuilder appendParam(String value) {
        builder.appendParam(value);
        return this;
    }

    /**
     * Wraps value in double quotes before appending; the value is written into the text, not
     * bound.
     */
    public StatementBuilder appendQuoted(String value) {
        return append("\""+value+"\"");
    }

    public StatementBuilder create() {
        return append("create");
    }

    public StatementBuilder table() {
        return append("table");
    }

    public StatementBuilder ifKeyword() {
        // Callers follow it with not() and exists() to form "if not exists".
        return append("if");
    }

    public StatementBuilder not() {
        return append("not");
    }

    public StatementBuilder exists() {
        return append("exists");
    }

    public StatementBuilder insert() {
        return append("insert");
    }

    public StatementBuilder ignore() {
        return append("ignore");
    }

    public StatementBuilder or() {
        return append("or");
    }

    public StatementBuilder replace() {
        return append("replace");
    }


    public StatementBuilder update() {
        return append("update");
    }

    public StatementBuilder updateTable(final String tableName) {
        return update().append(tableName);
    }

    public StatementBuilder from() {
        return append("from");
    }

    public StatementBuilder fromTable(final String tableName) {
        return from().append(tableName);
    }

    public StatementBuilder delete() {
        return append("delete");
    }

    /**
     * Loops over columnValues and takes the name at the same index, so columnNames needs at least
     * as many entries. Example: {"a","b"} with {"1","2"} yields " set a = ? , b = ?".
     */
    public StatementBuilder setColumns(final String[] columnNames, final String[] columnValues) {
        append("set");
        for (int i=0; i<columnValues.length; ++i) {
            append(columnNames[i]).append("=");
            appendParam(columnValues[i]);
            if (i < columnValues.length-1) {
                append(",");
            }
        }
        return this;
    }

    public StatementBuilder into() {
        return append("into");
    }

    public StatementBuilder intoTable(final String tableName) {
        return into().append(tableName);
    }

    public StatementBuilder values() {
        return append("values");
    }

    /**
     * Example: {"x","y"} yields " values ( ? , ? )"; an empty array yields " values ( )".
     */
    public StatementBuilder valueList(final String[] values) {
        values().append("(");
        for (int i=0; i<values.length; ++i) {
            appendParam(values[i]);
            if (i < values.length-1) {
                append(",");
            }
        }
        return append(")");
    }

    /**
     * Names are written as given: {"a","b"} yields " ( a , b )".
     */
    public StatementBuilder columnList(final String[] columns) {
        append("(");
        for (int i=0; i < columns.length; ++i) {
            append(columns[i]);
            if (i < columns.length-1) {
                append(",");
            }
        }
        return append(")");
    }


    @Override
    public String toString() {
        return builder.toString();
    }

    /**
     * Returns the wrapped builder's query, including anything added through builder().
     */
    public SqlQuery build() {
        return builder.build();
    }
}
