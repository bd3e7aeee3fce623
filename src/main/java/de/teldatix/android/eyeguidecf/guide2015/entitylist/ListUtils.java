/*
 * Decides whether an adapter's list counts as large: when it has sections, its item count halved
 * must reach 10, so 19 items give false and 20 give true.
 */
package de.teldatix.android.eyeguidecf.guide2015.entitylist;

import de.teldatix.android.eyeguidecf.guide2015.adapter.SectionAdapter;

public final class ListUtils {

    public static boolean isLargeList(SectionAdapter sectionAdapter) {
        final int count = sectionAdapter.getCount();
        final Object[] sections = sectionAdapter.getSections();
        if (sections != null && sectionAdapter.getSections().length >= 0) {
            return (count / 2) >= 10;
        }
        return false;
    }

}
