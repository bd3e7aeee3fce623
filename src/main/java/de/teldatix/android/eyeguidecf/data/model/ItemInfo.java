package de.teldatix.android.eyeguidecf.data.model;

/**
 * Basic identity of an item: id, display title and name.
 */
public interface ItemInfo {

	String getId();

	String getTitle();

	String getName2();

}
