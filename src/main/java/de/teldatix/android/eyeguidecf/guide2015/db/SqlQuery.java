/*
 * Pairs an SQL string with the values for its ? placeholders, keeping the given array itself
 * rather than a copy.
 */
package de.teldatix.android.eyeguidecf.guide2015.db;

/**
 * an sql-select-statement with arguments
 */
public final class SqlQuery {
    final String sql;
    final String[] args;

    public SqlQuery(final String sql, final String[] args) {
        this.sql = sql;
        this.args = args;
    }

    public String getSql() {
        return sql;
    }

    public String[] getArgs() {
        return args;
    }
}
