/*
 * Collects sort definitions and passes section events on to their listeners. Each definition pairs
 * a repository with a sort order, a priority, an optional listener and an optional section key
 * provider. addSort rejects unsupported combinations and returns the builder for chaining. The
 * overridden SectionCache hooks hand loaded entries, the section list and the grouped result to
 * each section's callback.
 */
package de.teldatix.android.eyeguidecf.guide2015.adapter.sort;

import de.teldatix.android.eyeguidecf.guide2015.adapter.factory.DefaultFilterSetFactory;
import de.teldatix.android.eyeguidecf.guide2015.adapter.factory.FilterSetFactory;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;

import java.util.List;

public class SortBuilder extends SectionCache {

    public SortBuilder(boolean sectionHeaders, FilterSetFactory filterFactory) {
        super(sectionHeaders, filterFactory);
    }

    public SortBuilder(boolean sectionHeaders) {
        this(sectionHeaders, new DefaultFilterSetFactory());
    }

    public SortBuilder addSort(Repository source, SortOrder sortMode, Integer priority, SectionListener listener, SectionKeyProvider sectionProvider) throws Exception {
        // Throws when canSortBy rejects this entity class and order.
        if (!canSortBy(source.getEntityClass(), sortMode)) {
            throw new Exception("Sortmode " + sortMode.toString() + " can't be applied to " + source.getEntityClass().toString());
        }
        // The double negative reduces to rejecting a CUSTOM order that comes with no section
        // provider.
        if (!(sortMode != SortOrder.CUSTOM || sectionProvider != null)) {
            throw new Exception("Custom section provider must be defined in order to use custom sorting");
        }

        this.sections.add(new Section(source, sortMode, priority, listener, sectionProvider));
        // Records the entity class alongside the section, once for each added sort.
        this.sectionTypes.add(source.getEntityClass());
        return this;
    }

    public SortBuilder addSort(Repository source, SortOrder sortMode, boolean prioritized, SectionListener listener) throws Exception {
        // Prioritized sorts get the inherited lastSectionId; all others get defaultSectionId.
        return addSort(source, sortMode, prioritized ? lastSectionId : defaultSectionId, listener, null);
    }

    public SortBuilder addSort(Repository source, SortOrder sortMode, boolean prioritized) throws Exception {
        return addSort(source, sortMode, prioritized ? lastSectionId : defaultSectionId, null, null);
    }

    @Override
    protected void prepareSection(Section section) {
        if (section.getCallback() != null) {
            // Each section's own callback sees only that section's source and entries.
            section.getCallback().onSectionLoaded(section.getSource(), section.getEntries());
        }
    }

    @Override
    protected void onResultBuilt(SectionData data) {
        if (this.sections != null) {
            for (Section section : this.sections) {
                // Every section with a callback receives the same combined grouped entries.
                if (section.getCallback() != null) {
                    section.getCallback().onEntriesGrouped(data.entries);
                }
            }
        }
    }

    @Override
    protected void validateSections(List<Section> sections) {
        if (sections == null) {
            return;
        }

        for (Section section : sections) {
            if (section.getCallback() != null) {
                // Each section with a callback gets the full section list, so a listener shared by
                // several sections is called once per section.
                section.getCallback().onSectionsLoaded(sections);
            }
        }
    }
}
