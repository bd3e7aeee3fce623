/*
 * Lets a type expose the Stand records tied to it.
 */
package de.teldatix.android.eyeguidecf.data.model;

import java.util.List;

public interface HasPlaces {

	List<Stand> getPlaces();

}
