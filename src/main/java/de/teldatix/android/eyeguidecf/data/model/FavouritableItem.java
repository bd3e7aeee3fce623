package de.teldatix.android.eyeguidecf.data.model;

/**
 * A guide item of the older model that can be marked as favourite; guide2015.model2.Favouritable
 * is its counterpart in the newer model. The state holds the same flag bits (2 unchecked,
 * 4 checked, 8 complete).
 */
public interface FavouritableItem extends GuideItem {

	boolean isFavouritable();

	/**
	 * Compare against the flag values named in the type comment.
	 */
	int getFavouriteState();

}
