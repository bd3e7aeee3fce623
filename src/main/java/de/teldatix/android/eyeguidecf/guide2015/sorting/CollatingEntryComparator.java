/*
 * Orders exhibitors by country name using a locale collator that ignores case differences, and
 * falls back to the title comparator when the two country strings are exactly equal.
 */
package de.teldatix.android.eyeguidecf.guide2015.sorting;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public final class CollatingEntryComparator implements Comparator {

    private TitleComparator fallbackComparator;
    private Collator collator;

    @Override
    public int compare(Object o1, Object o2) {
        return compareEntries((Entity) o1, (Entity) o2);
    }

    public CollatingEntryComparator() {
        super();
        // The numerics-first flag is read from AppSettings.sortOrder only here, so a later change
        // to that setting takes effect only in a newly built instance.
        fallbackComparator = new TitleComparator(AppSettings.sortOrder == SortOrder.S_ORDER_NUMERICS_FIRST);
        collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.SECONDARY);
    }

    public int compareEntries(Entity e1, Entity e2) {

        // Both casts throw ClassCastException unless each entity is an Exhibitor.
        Exhibitor exhibitor1 = (Exhibitor) e1;
        Exhibitor exhibitor2 = (Exhibitor) e2;

        if (exhibitor1.getCountry().equals(exhibitor2.getCountry())) {
            return fallbackComparator.compareEntries(e1, e2);
        } else {
            return collator.compare(exhibitor1.getCountry(), exhibitor2.getCountry());
        }

    }

}
