/*
 * Hands out one lazily created factory instance. Its createMatcher returns a new
 * ContainsSearchMatcher for Labelled entities and null for any other entity, so callers must check
 * for null.
 */
package de.teldatix.android.eyeguidecf.guide2015.adapter.filter;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Labelled;

public final class SearchMatcherFactory {

	private static SearchMatcherFactory instance;
	
	private SearchMatcherFactory() {}
	
	public static SearchMatcherFactory getInstance() {
		if (instance == null) {
			instance = new SearchMatcherFactory();
		}
		return instance;
	}
	
	public SearchMatcher createMatcher(Entity entity, String searchText) {
		if (entity instanceof Labelled) {
			return new ContainsSearchMatcher();
		}
		return null;
	}
}
