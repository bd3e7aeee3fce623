/*
 * Holds one stand row; fromCursor reads the id, hall, name, info and sort order columns into the
 * constructor. toString joins hall and name with the separator set on the application instance, so
 * that instance must exist before a stand is printed.
 */
package de.teldatix.android.eyeguidecf.data.model;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.util.AppUtils;

public class Stand {

    private final String id;
    private final String name;
    private final String hall;
    private final String info;

    private String sortOrder;
    private Boolean enabledCache;
    private Boolean visibleCache;

    public Stand(String id, String hall, String name, String info, String sortOrder) {

        this.id = id;
        this.hall = hall;
        this.name = name;
        this.info = info;
        this.sortOrder = sortOrder;

        this.enabledCache = null;
        this.visibleCache = null;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHall() {
        return hall;
    }

    public String getInfo() {
        return info;
    }

    @Override
    public String toString() {
        // String concatenation turns a null hall or name into the text "null"; with separator "/",
        // stand "12" in hall "A" prints "A/12".
        return hall + EyeGuideCFApp.getInstance().hallStandSeparator + name;
    }

    public static Stand fromCursor(Cursor cursor) {

        return new Stand(AppUtils.getColumnString(cursor, "ID"), AppUtils.getColumnString(cursor, "HALLE"), AppUtils
                .getColumnString(cursor, "NAME"), AppUtils.getColumnString(cursor, "INFO"), AppUtils.getColumnString(cursor, "S_ORDER"));
    }
}
