/*
 * Guide entry contract: category, storage key, visibility in the guide and stored visit count.
 */
package de.teldatix.android.eyeguidecf.data.model;

import de.teldatix.android.eyeguidecf.guide2015.favourite.EntityType;

public interface GuideItem extends ItemInfo {

	EntityType getCategory();

	String getKey();

	boolean isVisibleInGuide();

	int getVisitCount();

}
