/*
 * Holds two counts, a key and a date handed in at construction, and returns each through its own
 * getter without computing or checking anything.
 */
package de.teldatix.android.eyeguidecf.guide2015.favourite;

import java.util.Date;

/**
 * Immutable favourites summary of one type: checked count, completed count, key and next date.
 */
public final class VehicleEntry
{

    private final Integer checkedCount;
    private final Integer completedCount;
    private final String key;
    private final Date nextDate;

    /**
     * Stores each argument exactly as given with no null or range check, so a null count, key or
     * date comes back unchanged from its getter.
     */
    public VehicleEntry (Integer checkedCount, Integer completedCount, String key, Date nextDate)
    {
        this.checkedCount = checkedCount;
        this.completedCount = completedCount;
        this.key = key;
        this.nextDate = nextDate;
    }

    public Integer getCheckedCount ()
    {
        return checkedCount;
    }

    public Integer getCompletedCount ()
    {
        return completedCount;
    }

    public String getKey ()
    {
        return key;
    }

    public Date getNextDate ()
    {
        return nextDate;
    }
}
