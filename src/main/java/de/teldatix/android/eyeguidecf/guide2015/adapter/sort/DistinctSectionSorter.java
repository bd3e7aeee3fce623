/*
 * Sorts a section's entries as SortBuilder does, with one addition for numeric-order modes on
 * exhibitor sources. Before sorting, it appends a withoutOrderPrefix() variant of each exhibitor,
 * so one exhibitor can be sorted under two keys. After the base sort, consecutive entries with the
 * same id are collapsed, keeping the first.
 */
package de.teldatix.android.eyeguidecf.guide2015.adapter.sort;

import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.ExhibitorBaseQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;

import java.util.ArrayList;

public class DistinctSectionSorter extends SortBuilder {

    public DistinctSectionSorter(boolean useSectionHeaders) {
        super(useSectionHeaders);
    }

    @Override
    protected void sortEntries(ArrayList<Entity> entries, Section section) {
        boolean addedNumerics = false;
        switch (section.getSortMode()) {
            case S_ORDER_NUMERICS_LAST:
            case S_ORDER_NUMERICS_FIRST:
                if (section.getSource().getEntityClass() == Exhibitor.class) {
                    // This step is skipped when the source is an ExhibitorBaseQuery that reports
                    // stand ids.
                    boolean perform = !(section.getSource() instanceof ExhibitorBaseQuery) || !((ExhibitorBaseQuery) section.getSource()).hasStandIds();
                    if (perform) {
                        ArrayList<Entity> withoutPrefix = new ArrayList<>();
                        for (int i = 0; i < entries.size(); i++) {
                            Exhibitor e = ((Exhibitor) entries.get(i)).withoutOrderPrefix();
                            // A null result means the exhibitor gets no second entry.
                            if (e != null) {
                                withoutPrefix.add(e);
                            }
                        }
                        if (!withoutPrefix.isEmpty()) {
                            // The variants are appended unsorted; the base sort below puts them in
                            // place.
                            entries.addAll(withoutPrefix);
                            addedNumerics = true;
                        }
                    }
                }
                break;
        }

        super.sortEntries(entries, section);

        if (addedNumerics) {
            // remove consecutive entries sharing the same id
            String lastId = null;
            // Example: a sorted [A, A', B] where A' shares A's id becomes [A, B]; duplicates that
            // are not adjacent stay. Decrementing i after a removal rechecks the element that
            // shifted into that index.
            for (int i = 0; i < entries.size(); i++) {
                Exhibitor exhibitor = (Exhibitor) entries.get(i);
                if (lastId == null || !exhibitor.getId().equals(lastId)) {
                    lastId = exhibitor.getId();
                    continue;
                }
                entries.remove(i);
                i--;
            }
        }
    }
}
