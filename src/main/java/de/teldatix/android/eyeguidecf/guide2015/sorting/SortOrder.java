/*
 * Lists the supported ways to order list entries; parse maps a stored name to a constant.
 */
package de.teldatix.android.eyeguidecf.guide2015.sorting;

public enum SortOrder {
    NONE,
    COUNTRY,
    S_ORDER_NUMERICS_LAST,
    S_ORDER_NUMERICS_FIRST,
    HALL_AND_BOOTH,
    HALL_AND_S_ORDER,
    CUSTOM,
    MANUAL;


    public static SortOrder parse(String name, SortOrder current) {
        // "LOCATION" keeps the current order, and any other unknown name makes valueOf throw
        // IllegalArgumentException.
        if ("LOCATION".equals(name)) {
            return current;
        } else {
            return SortOrder.valueOf(name);
        }

    }
}
