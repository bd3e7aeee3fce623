package de.teldatix.android.eyeguidecf.data.model;

/**
 * Basic identity of an item: id, display title and guide id.
 */
public interface ItemInfo {

	String getId();

	String getTitle();

	String getGuideId();

}
