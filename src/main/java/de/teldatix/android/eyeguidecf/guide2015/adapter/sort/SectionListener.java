/*
 * Receives ListSectionCache callbacks: after each section loads, once for all sections before
 * validation, and with the final entry list after every build.
 */
package de.teldatix.android.eyeguidecf.guide2015.adapter.sort;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;

import java.util.List;

public interface SectionListener {
	void onSectionsLoaded(List<Section> sections);

	void onSectionLoaded(Repository repository, List<Entity> entries);

	void onEntriesGrouped(List<Entity> entries);
}
