package de.teldatix.android.eyeguidecf.guide2015.favourite;

import java.util.Date;

/**
 * Immutable snapshot of a vehicle favourite: id, sort position, title and update time.
 */
public final class VehicleEntry
{

    private final Integer vehicleId;
    private final Integer sortIndex;
    private final String title;
    /**
     * The Date reference is stored as given, so changing it outside the entry also changes this
     * entry.
     */
    private final Date updatedAt;

    /**
     * Fields may be null; no check is made here.
     */
    public VehicleEntry (Integer vehicleId, Integer sortIndex, String title, Date updatedAt)
    {
        this.vehicleId = vehicleId;
        this.sortIndex = sortIndex;
        this.title = title;
        this.updatedAt = updatedAt;
    }

    public Integer getVehicleId ()
    {
        return vehicleId;
    }

    public Integer getSortIndex ()
    {
        return sortIndex;
    }

    public String getTitle ()
    {
        return title;
    }

    public Date getUpdatedAt ()
    {
        return updatedAt;
    }
}
