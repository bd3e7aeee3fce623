/*
 * A SectionCache that passes each step of loading and building to a SectionListener and checks
 * that every registered repository allows its section's sort order. Callers add sections with
 * addSection before asking the base class for an adapter. The base class then loads each section
 * and calls prepareSection for it, calls validateSections once, builds the list and calls
 * onResultBuilt.
 */
package de.teldatix.android.eyeguidecf.guide2015.adapter.sort;

import de.teldatix.android.eyeguidecf.guide2015.adapter.factory.DefaultFilterSetFactory;
import de.teldatix.android.eyeguidecf.guide2015.adapter.factory.FilterSetFactory;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;

import java.util.List;

public final class ListSectionCache extends SectionCache {
	final SectionListener listener;

	public ListSectionCache(boolean showHeaders, SectionListener listener) {
		this(showHeaders, listener, new DefaultFilterSetFactory());
	}

	public ListSectionCache(boolean showHeaders, SectionListener listener, FilterSetFactory adapterFactory) {
		super(showHeaders, adapterFactory);
		this.listener = listener;
	}

	/**
	 * Sections are kept in the order they are added, and each forms one block of the built list in
	 * that order.
	 */
	public void addSection(Repository source) {
		sections.add(new Section(source));
	}

	@Override
	protected void prepareSection(Section section) {
		listener.onSectionLoaded(section.getSource(), section.getEntries());
	}

	@Override
	protected void onResultBuilt(SectionData data) {
		listener.onEntriesGrouped(data.entries);
	}

	@Override
	protected void validateSections(List<Section> sections) {
		// The listener is told before the checks run, so it also receives a section list that is
		// then rejected.
		listener.onSectionsLoaded(sections);

		for (Section s : sections) {
			if (!canSortBy(s.getSource().getEntityClass(), s.getSortMode())) {
				throw new RuntimeException("Sortmode " + s.getSortMode().toString() + " can't be applied to " + s.getSource().getEntityClass().toString());
			}

			// CUSTOM needs a key provider because sortEntries sorts with it and groupEntries asks
			// it for a label for every entry.
			if (s.getSortMode() == SortOrder.CUSTOM && s.getComparator() == null) {
				throw new RuntimeException("Custom section provider must be defined in order to use custom sorting");
			}

			// sectionTypes is a set, so two sections over the same entity class count once; its
			// size later decides whether type headers appear.
			sectionTypes.add(s.getSource().getEntityClass());
		}
	}
}
