/*
 * Lets a guide entry be marked as a favourite, with the state kept in SyncManager under getKey()
 * and the entity class of the subclass's category. Subclasses supply the category, title and
 * visibility, and an item can be favourited only while it is visible in the guide.
 */
package de.teldatix.android.eyeguidecf.data.model;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.guide2015.favourite.EntityType;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;

public abstract class AbstractGuideItem extends BaseItem implements FavouritableItem {

	protected String description;

	protected String shortName;

	protected int sortOrder;

	/**
	 * Saves under the same key and entity class pair that getVisitCount reads, so an override of
	 * getKey changes both the saved and the read state; getFavouriteState returns that same stored
	 * value.
	 */
	public Integer toggleFavourite() {
		final Integer state = SyncManager.getInstance().saveState(getKey(),
				getCategory().getEntityClass(), getTitle());
		// Tracking errors are logged and ignored so the favourite state is still returned.
		try {
			AnalyticsTracker.getInstance().trackFavorite(this, state);
		} catch (final Exception e) {
			AppLog.log(e);
		}
		return state;
	}

	public boolean isFavouritable() {
		return isVisibleInGuide();
	}

	public int getFavouriteState() {
		return getVisitCount();
	}

	@Override
	public int getVisitCount() {
		return SyncManager.getInstance().getState(getKey(), getCategory().getEntityClass());
	}

@Override
	public String getKey() {
		return id;
	}

	@Override
	public abstract EntityType getCategory();

}
