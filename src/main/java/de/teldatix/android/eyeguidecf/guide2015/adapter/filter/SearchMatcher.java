/*
 * Decides whether one entity fits a search text.
 */
package de.teldatix.android.eyeguidecf.guide2015.adapter.filter;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;

public interface SearchMatcher {
	boolean matches(String searchText, Entity entity);
}
