/*
 * Builds SQL text and its bound arguments piece by piece. Each keyword, column or placeholder is
 * appended to one text buffer, while the value for every ? goes into a list in the same order.
 * Nearly all methods go through appendTerm, which puts a space before each word, so the result
 * starts with a space. build() pairs the text and the list into an SqlQuery that SecureDatabase
 * can run. Calls must be made in SQL order, because nothing is reordered or checked.
 */
package de.teldatix.android.eyeguidecf.guide2015.db;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * a simple sql query builder
 */
public final class SelectBuilder {
    /**
     * Holds the SQL text; only append() and appendQuery() write to it directly.
     */
    private StringWriter buffer = new StringWriter();
    /**
     * Values for the ? placeholders, in the order the placeholders were appended.
     */
    private ArrayList<String> args = new ArrayList<String>();

    public SelectBuilder() {
    }

    /**
     * The statement goes in without a leading space, unlike the terms added after it.
     */
    public SelectBuilder(String statement) {
        this();
        append(statement);
    }

    /**
     * Adds a space and then the word, so new SelectBuilder().select() yields " select".
     */
    public SelectBuilder appendTerm(String word) {
        return append(" ").append(word);
    }

    /**
     * Writes a ? into the text and records value as its argument, so text order and argument order
     * stay aligned; the value itself never enters the SQL text.
     */
    public SelectBuilder appendParam(String value) {
        appendTerm("?");
        args.add(value);
        return this;
    }
    /**
     * Writes one placeholder per entry, separated by commas: [a, b] gives " ? , ?" and two
     * arguments, and an empty list writes nothing.
     */
    public SelectBuilder appendParams(List<String> params) {
        final Iterator<String> it = params.iterator();
        while(it.hasNext()) {
            appendParam(it.next());
            if(it.hasNext()) {
              appendTerm(",");
            }
        }
        return this;
    }

    public SelectBuilder select() {
        return appendTerm("select");
    }

    public SelectBuilder distinct() {
        return appendTerm("distinct");
    }

    public SelectBuilder selectColumns(final String... columns) {
        return  select().appendColumns(columns);
    }

    public SelectBuilder selectDistinctColumns(final String[] columns) {
        return  select().distinct().appendColumns(columns);
    }

    /**
     * Joins the names with " , " and puts no comma after the last one; an empty array adds
     * nothing.
     */
    private SelectBuilder appendColumns(final String[] columns) {
        for (int i=0; i<columns.length; ++i) {
            appendTerm(columns[i]);
            if (i < columns.length-1) {
                appendTerm(",");
            }
        }
        return this;
    }

    public SelectBuilder asKeyword() {
        return appendTerm("as");
    }

    public SelectBuilder alias(String new_name) {
        return asKeyword().appendTerm(new_name);
    }

    /**
     * Yields " count(*) as count"; SqlHelper.countRows reads its result by the column name count.
     */
    public SelectBuilder countAll() {
        return count("*").alias("count");
    }

    /**
     * The parentheses are appended without spaces, so count("x") yields " count(x)".
     */
    public SelectBuilder count(String expr) {
        return appendTerm("count").append("(").append(expr).append(")");
    }

    public SelectBuilder selectColumn(String column) {
        return  select().appendTerm(column);
    }

    public SelectBuilder selectDistinctColumn(String column) {
        return  select().distinct().appendTerm(column);
    }

    public SelectBuilder from() {
        return appendTerm("from");


    }
    /**
     * Example: {"a","b"} yields " from a , b"; an empty array leaves just " from".
     */
    public SelectBuilder fromTables(final String[] tables) {
        from();
        for (int i=0; i<tables.length; ++i) {
            appendTerm(tables[i]);
            if (i < tables.length-1) {
                appendTerm(",");
            }
        }
        return this;
    }
    public SelectBuilder fromTable(String table) {
        return from().appendTerm(table);
    }

    public SelectBuilder where() {
        return appendTerm("where");
    }

    public SelectBuilder or() {
        return appendTerm("or");
    }

    public SelectBuilder in() {
        return appendTerm("in");
    }

    public SelectBuilder and() {
        return appendTerm("and");
    }

    public SelectBuilder not() {
        return appendTerm("not");
    }

    public SelectBuilder limit() {
        return appendTerm("limit");
    }

    /**
     * The limit is bound as a string argument rather than written into the text, and a null value
     * throws at value.toString().
     */
    public SelectBuilder limitTo(Integer value) {
        return limit().appendParam(value.toString());
    }

    public SelectBuilder orderBy() {
        return appendTerm("order by");
    }

    /**
     * Each column is prefixed with distinguisher and a dot through SqlHelper.qualify, or left bare
     * when distinguisher is null.
     */
    public SelectBuilder orderByColumns(String distinguisher, final String[] columns) {
        orderBy();
        for (int i=0; i<columns.length; ++i) {
            appendTerm(SqlHelper.qualify(distinguisher, columns[i]));
            if (i < columns.length-1) {
                appendTerm(",");
            }
        }
        return this;
    }

    public SelectBuilder orderByColumn(String distinguisher, String column) {
        final String[] columns = new String[1];
        columns[0] = column;
        return orderByColumns(distinguisher, columns);
    }

    /**
     * The text goes in unchanged after a space, with no placeholder or argument.
     */
    public SelectBuilder raw(String text) {
        return appendTerm(text);
    }

    public SelectBuilder column(String distinguisher, String name) {
        return appendTerm(SqlHelper.qualify(distinguisher, name));
    }

    /**
     * Example: whereEquals("t","id","5") yields " t.id = ?" and adds "5" to the arguments.
     */
    public SelectBuilder whereEquals(String distinguisher, String name, String value) {
        return column(distinguisher, name).appendTerm("=").appendParam(value);
    }

    public SelectBuilder whereNotEquals(String distinguisher, String name, String value) {
        return column(distinguisher, name).appendTerm("!=").appendParam(value);
    }

    public SelectBuilder whereIs(String distinguisher, String name, String value) {
        return column(distinguisher, name).appendTerm("is").appendParam(value);
    }

    public SelectBuilder whereLike(String distinguisher, String name, String pattern) {
        return column(distinguisher, name).appendTerm("like").appendParam(pattern);
    }

    /**
     * The mask is written into the text, not bound, and & gets no spaces: whereBitAnd("t","f",4)
     * yields " t.f&4". Any comparison has to come from a later call.
     */
    public SelectBuilder whereBitAnd(String distinguisher, String name, Integer mask) {
        return column(distinguisher, name).append("&").append(mask.toString());
    }

    public SelectBuilder whereIsNull(String distinguisher, String name) {
        return column(distinguisher, name).appendTerm("is").appendTerm("null");
    }

    /**
     * Example: list [x, y] yields " t.c in ( ? , ? )" with x and y added to the arguments.
     */
    public SelectBuilder whereIn(String distinguisher, String name, List<String> list) {
        return column(distinguisher, name).in().appendTerm("(").appendParams(list).appendTerm(")");
    }

    /**
     * Copies the collected arguments into a new array, so later calls on this builder leave the
     * returned query's arguments unchanged.
     */
    public SqlQuery build() {
        final String[] arguments = new String[args.size()];
        args.toArray(arguments);
        return new SqlQuery(toString(), arguments);
    }

    /**
     * Returns only the SQL text; the placeholder values are left out.
     */
    @Override
    public String toString() {
        return buffer.toString();
    }

    /**
     * appends the query
     * @param query the query
     * @return this
     */
    @SuppressWarnings("UnusedDeclaration")
    public SelectBuilder appendQuery(final SqlQuery query) {
        // The other query's text follows after a space, and its arguments follow those collected
        // so far. It must therefore be appended at the point where its placeholders belong.
        buffer.append(" ").append(query.getSql());
        Collections.addAll(args, query.getArgs());
        return this;
    }

    public SelectBuilder append(String text) {
        buffer.append(text);
        return this;
    }
}
