/*
 * Sorts lectures and groups them into list sections in one of two modes chosen at construction.
 * With numericsFirst set, lectures are ordered by time of day regardless of date and fall into
 * hourly sections, and all-day lectures get their own section. Otherwise they are ordered by full
 * start instant and sections follow the weekday. In either mode, ties are broken by lecture title,
 * ignoring case.
 */
package de.teldatix.android.eyeguidecf.guide2015.sorting;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionKeyProvider;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public final class TimeSectionProvider implements SectionKeyProvider {

    /**
     * Formats a date using dayOfMonth.monthOfYear.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("d" + AppUtils.getDateSeparator() + "M" + (".".equals(AppUtils.getDateSeparator()) ? "." : ""));

    /**
     * Only the hour and the time separator are formatted, and callers append "00", so every start
     * within one hour maps to the same text; for example, 14:37 and 14:05 both land in the 14
     * o'clock bucket.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH" + AppUtils.getTimeSeparator());

    final boolean numericsFirst;

    @Override
    public int compare(Entity o1, Entity o2) {
        return compareEntries(o1, o2);
    }

    public TimeSectionProvider(boolean numericsFirst) {
        this.numericsFirst = numericsFirst;
    }

    @Override
    public String getSectionTitle(List<Entity> entities, Entity entity) {

        Lecture pressInfo = (Lecture) entity;

        if (numericsFirst) {

            if (pressInfo.isAllDay()) {
                // All-day lectures get "-" as their short title, while their key and label use the
                // all-day string resource.
                return "-";
            } else {
                return timeFormat.format(pressInfo.getStart()) + "00";
            }
        }

        return dateFormat.format(pressInfo.getStart());
    }

    @Override
    public String getSectionLabel(List<Entity> entities, Entity entity) {

        Lecture pressInfo = (Lecture) entity;

        if (numericsFirst) {

            if (pressInfo.isAllDay()) {
                return EyeGuideCFApp.getInstance().getString(R.string.talk_details_allday);
            } else {
                return timeFormat.format(pressInfo.getStart()) + "00";
            }
        }

        return dateFormat.format(pressInfo.getStart());
    }

    public int compareEntries(Entity e1, Entity e2) {

        Lecture pressInfo1 = (Lecture) e1;
        Lecture pressInfo2 = (Lecture) e2;

        if (numericsFirst) {
            Calendar start1 = Calendar.getInstance();
            start1.setTime(pressInfo1.getStart());

            Calendar start2 = Calendar.getInstance();
            start2.setTime(pressInfo2.getStart());

            // Seconds since midnight: 14:30:00 gives 14*3600 + 30*60 = 52200. The date part is
            // dropped, so lectures on different days interleave by clock time.
            long  first = start1.get(Calendar.HOUR_OF_DAY) * 60 * 60 + start1.get(Calendar.MINUTE) * 60 + start1.get(Calendar.SECOND);

            long  second = start2.get(Calendar.HOUR_OF_DAY) * 60 * 60 + start2.get(Calendar.MINUTE) * 60 + start2.get(Calendar.SECOND);
            if (first < second) {
                return -1;
            } else if (first > second) {
                return 1;
            } else {
                return pressInfo1.getLectureTitle().compareToIgnoreCase(pressInfo2.getLectureTitle());
            }
        } else {

            // Here the full instants are compared, so the date matters before the time of day.
            if (pressInfo1.getStart().before(pressInfo2.getStart())) {
                return -1;
            } else if (pressInfo1.getStart().after(pressInfo2.getStart())) {
                return 1;
            } else {
                return pressInfo1.getLectureTitle().compareToIgnoreCase(pressInfo2.getLectureTitle());
            }
        }


    }

    @Override
    public String getSectionKey(List<Entity> entities, Entity entity) {
        Lecture pressInfo = (Lecture) entity;
        if (numericsFirst) {

            if (pressInfo.isAllDay()) {
                return EyeGuideCFApp.getInstance().getString(R.string.talk_details_allday);
            } else {
                return timeFormat.format(pressInfo.getStart()) + "00";
            }

        }

        // In date mode the section key is the weekday, while the title and label show day and
        // month.
        return AppUtils.formatWeekday(pressInfo.getStart(), true);
    }
}
