/*
 * Sorts press releases by date and then by title, and groups them into list sections. The section
 * key is the weekday of the date, while the section title and label show day and month.
 */
package de.teldatix.android.eyeguidecf.guide2015.sorting;

import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionKeyProvider;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.data.pressinfo.PressInfo;
import de.teldatix.android.eyeguidecf.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public final class DateSectionProvider implements SectionKeyProvider {

    /**
     * Formats a date using dayOfMonth.monthOfYear.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("d" + AppUtils.getDateSeparator() + "M" + (".".equals(AppUtils.getDateSeparator()) ? "." : ""));

    @Override
    public int compare(Entity o1, Entity o2) {
        return compareEntries(o1, o2);
    }

    @Override
    public String getSectionTitle(List<Entity> entities, Entity entity) {
        // Every method casts to PressInfo, so this provider only works on lists of press releases.
        PressInfo pressInfo = (PressInfo) entity;

        return dateFormat.format(pressInfo.getDate());
    }

    @Override
    public String getSectionLabel(List<Entity> entities, Entity entity) {

        PressInfo pressInfo = (PressInfo) entity;

        return dateFormat.format(pressInfo.getDate());
    }

    public int compareEntries(Entity e1, Entity e2) {

        PressInfo pressInfo1 = (PressInfo) e1;
        PressInfo pressInfo2 = (PressInfo) e2;


        // Equal dates fall through to a title comparison that ignores case, so entries with the
        // same instant still get a definite order.
        if (pressInfo1.getDate().before(pressInfo2.getDate())) {
            return -1;
        } else if (pressInfo1.getDate().after(pressInfo2.getDate())) {
            return 1;
        } else {
            return pressInfo1.getTitle().compareToIgnoreCase(pressInfo2.getTitle());
        }

    }

    @Override
    public String getSectionKey(List<Entity> entities, Entity entity) {
        PressInfo pressInfo = (PressInfo) entity;
        return AppUtils.formatWeekday(pressInfo.getDate(), true);
    }
}
