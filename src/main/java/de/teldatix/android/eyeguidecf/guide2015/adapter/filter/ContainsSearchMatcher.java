/*
 * Matches a Labelled entity when its label contains the search text, ignoring case by lowercasing
 * both. An empty search text matches every labelled entity, and other entities never match.
 */
package de.teldatix.android.eyeguidecf.guide2015.adapter.filter;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Labelled;

final class ContainsSearchMatcher implements SearchMatcher {

	@Override
	public boolean matches(String searchText, Entity entity) {
		if (entity instanceof Labelled) {
			final Labelled labelled = (Labelled) entity;
			return labelled.getLabel().toLowerCase().contains(searchText.toLowerCase());
		}
		return false;
	}

}
