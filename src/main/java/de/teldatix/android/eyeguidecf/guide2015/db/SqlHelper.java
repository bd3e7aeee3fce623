package de.teldatix.android.eyeguidecf.guide2015.db;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.AppLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public final class SqlHelper {

    public static String qualify(String distinguisher, String column) {
        return distinguisher != null ? distinguisher + "." + column : column;
    }

    public static String lower(String column) {
        return "lower(" + column + ")";
    }

    /**
     * A missing column throws, while an SQL NULL falls back to defaultValue.
     */
    public static String getString(final Cursor cursor, final String columnName, String defaultValue) {
        final int index = cursor.getColumnIndex(columnName);
        if (index < 0) {
            throw new RuntimeException("invalid column: " + columnName);
        } else {
            String value = defaultValue;
            if (index >= 0) {
                value = cursor.getString(index);
            }
            if (value == null) {
                value = defaultValue;
            }
            return value;
        }
    }

    /**
     * get an integer value from a column in a result set
     *
     * @param cursor       the Cursor
     * @param columnName   the name of the column
     * @param defaultValue the default value
     * @return the value from the column
     */
    public static Integer getInteger(final Cursor cursor, final String columnName, final Integer defaultValue) {
        // The default is passed as text so that a NULL column returns it; unparsable text is
        // logged and the default is returned as well.
        String value = SqlHelper.getString(cursor, columnName, defaultValue != null ? defaultValue.toString() : null);
        if (value != null) {
            try {
                return Integer.valueOf(value);
            } catch (Exception e) {
                AppLog.error(e);
            }
        }
        return defaultValue;
    }

    /**
     * get a float value from a column in a result set
     *
     * @param cursor       the Cursor
     * @param columnName   the name of the column
     * @param defaultValue the default value
     * @return the value from the column
     */
    public static Float getFloat(final Cursor cursor, final String columnName, final Float defaultValue) {
        String value = SqlHelper.getString(cursor, columnName, defaultValue != null ? defaultValue.toString() : null);
        if (value != null) {
            try {
                return Float.valueOf(value);
            } catch (Exception e) {
                AppLog.error(e);
            }
        }
        return defaultValue;
    }

    /**
     * get a long value from a column in a result set
     *
     * @param cursor       the cursor
     * @param columnName   the column name
     * @param defaultValue the default value
     * @return the value from the column
     */
    public static Long getLong(final Cursor cursor, final String columnName, final Long defaultValue) {
        String value = SqlHelper.getString(cursor, columnName, defaultValue != null ? defaultValue.toString() : null);
        if (value != null) {
            try {
                return Long.valueOf(value);
            } catch (Exception e) {
                AppLog.error(e);
            }
        }
        return defaultValue;
    }


    /**
     * get a double value from a column in a result set
     *
     * @param cursor       the cursor
     * @param columnName   the column name
     * @param defaultValue the default value
     * @return the value from the column
     */

    public static Double getDouble(final Cursor cursor, final String columnName, final Double defaultValue) {
        Double value = defaultValue;
        // Unlike getString, a missing column silently returns the default instead of throwing.
        int index = cursor.getColumnIndex(columnName);
        if (index >= 0) {
            if (!cursor.isNull(index)) {
                value = cursor.getDouble(index);
            }
        }
        return value;
    }

    /**
     * get a boolean value from a column in a result set
     *
     * @param cursor       the cursor
     * @param columnName   the column name
     * @param defaultValue the default value
     * @return the value from the column
     */
    public static Boolean getBoolean(final Cursor cursor, final String columnName, final Boolean defaultValue) {
        String value = SqlHelper.getString(cursor, columnName, null);
        // An SQL NULL yields defaultValue; otherwise "true" or "1" is true and anything else false.
        return value == null ? defaultValue : Boolean.valueOf(value.toLowerCase().equals("true") || value.equals("1"));
    }

    public static Date parseDate(final String dateTime) {
        // dateTime like: yyyy-MM-dd HH:mm / yyyy-MM-dd
        return dateParser.parse(dateTime);
    }

    public static int countRows(final SqlQuery query) {
        if (query == null) {
            // -1 means either no query or no result row.
            return -1;
        }
        final Cursor cursor = SecureDatabase.getInstance().query(query.getSql(), query.getArgs());
        int count = -1;
        new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToNext()) {
                // Expects a column aliased "count", e.g. built with SelectBuilder.countAll().
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
            cursor.close();
        }
        return count;
    }

    private static final class DateParser {

        /**
         * One shared Calendar is reused for every parse; concurrent calls can corrupt each other's
         * result.
         */
        private static final Calendar calendar = Calendar.getInstance();

        public DateParser() {
        }

        public Date parse(final String dateTime) {
            try {
                final char[] p = dateTime.toCharArray();
                // '0' = 48
                final int year = (p[0] - 48) * 1000 + (p[1] - 48) * 100 + (p[2] - 48) * 10 + (p[3] - 48);
                final int month = (p[5] - 48) * 10 + (p[6] - 48);
                final int day = (p[8] - 48) * 10 + (p[9] - 48);
                int hour = 0;
                int minute = 0;
                // Any string longer than 11 chars is taken to include HH:mm at positions 11-15; a
                // shorter or malformed string makes the index or arithmetic throw, and null is
                // returned.
                if (p.length > 11) {
                    // dateTime like: yyyy-MM-dd HH:mm
                    hour = (p[11] - 48) * 10 + (p[12] - 48);
                    minute = (p[14] - 48) * 10 + (p[15] - 48);
                }
                // Calendar months are 0-based. Seconds are zeroed, but milliseconds are left over
                // from earlier use of the Calendar.
                calendar.set(year, month - 1, day, hour, minute, 0);
                return calendar.getTime();
            } catch (Exception e) {
                return null;
            }
        }
    }

    private final static DateParser dateParser = new DateParser();

}
