/*
 * Entity whose favourite state is held by the SyncManager singleton, keyed by getKey and
 * getEntityClass. getFlags reads the current state from SyncManager rather than from this object.
 * toggleFavourite asks SyncManager to save a new state, reports it to analytics and returns it.
 */
package de.teldatix.android.eyeguidecf.guide2015.model2;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;

public abstract class Favouritable extends BaseEntity {
    protected Integer flags;

    protected Favouritable() {
    }

    public Favouritable(Favouritable other) {
        super(other);
        this.flags = other.flags;
    }

    public String getKey() {
        // The key defaults to getCode, which BaseEntity maps to the id.
        return getCode();
    }

    public int getFlags() {
        return SyncManager.getInstance().getState(this);
    }

    public Class getEntityClass() {
        // Uses the runtime class, so each subclass's favourites are kept under its own class
        // unless a subclass overrides this.
        return getClass();
    }

    /**
     * An analytics failure is logged and swallowed, so it never stops the new flag state from
     * being returned.
     */
    public Integer toggleFavourite() {
        Integer fav = SyncManager.getInstance().saveState(getKey(),
                getEntityClass(), getName());
        try {
            AnalyticsTracker.getInstance().trackFavoriteGuide(this, fav);
        } catch (Exception e) {
            AppLog.logError(e);
        }
        return fav;
    }

    public abstract boolean isFavouritable();
}
