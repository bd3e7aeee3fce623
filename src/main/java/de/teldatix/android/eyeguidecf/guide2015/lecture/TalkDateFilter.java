/*
 * Wraps a Lecture repository and narrows its findAll results to talks that matter for a given day
 * or for the current moment. With a date, it keeps talks that start on that calendar day or run
 * across that instant. Without one, it keeps talks that start between now and the next midnight,
 * plus long talks already under way. An optional listener receives the earliest start at or after
 * the reference time, or null once that time reaches the latest start. find passes straight
 * through to the source.
 */
package de.teldatix.android.eyeguidecf.guide2015.lecture;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class TalkDateFilter implements Repository {

    final Date date;
    final Repository source;
    final DateFilterListener listener;

    public interface DateFilterListener {

        void onDateFiltered(Date oldestDate);
    }

    /**
     * Only a source whose entity class is Lecture is accepted, because findAll casts every item to
     * Lecture.
     */
    public TalkDateFilter(Date date, Repository source, DateFilterListener listener) {
        if (!Lecture.class.equals(source.getEntityClass())) {
            throw new RuntimeException("Only provider of Talk entity can be used as base");
        }
        this.date = date;
        this.source = source;
        this.listener = listener;
    }

    @Override
    public Entity find(LoadMode mode, String id) {
        return source.find(mode, id);
    }

    @Override
    public ArrayList<Entity> findAll(LoadMode mode) {
        ArrayList<Entity> sourceValues = source.findAll(mode);
        ArrayList<Entity> filteredItems = new ArrayList<>();

        Calendar now = GregorianCalendar.getInstance();
        now.setTime((date != null) ? date : new Date());

        Calendar nextDay = GregorianCalendar.getInstance();
        nextDay.setTime(now.getTime());
        // nextDay becomes midnight at the start of the following day, so a reference time of 14:30
        // gives 00:00:00 of the next day; milliseconds are not cleared.
        nextDay.add(GregorianCalendar.DAY_OF_YEAR, 1);

        nextDay.set(GregorianCalendar.HOUR_OF_DAY, 0);
        nextDay.set(GregorianCalendar.MINUTE, 0);
        nextDay.set(GregorianCalendar.SECOND, 0);

        long endDate = 0;
        long startDate = 0;


        for (Entity item : sourceValues) {
            Lecture talk = (Lecture) item;
            Calendar talkStart = GregorianCalendar.getInstance();
            talkStart.setTime(talk.getStart());

            if (listener != null) {
                // endDate tracks the latest start of all talks, and startDate the earliest start
                // that is not before the reference time; 0 means none has been found yet.
                endDate = Math.max(endDate, talk.getStart().getTime());
                if (talkStart.getTime().getTime() >= now.getTime().getTime()) {
                    startDate = (startDate == 0) ? talkStart.getTime().getTime() : Math.min(startDate, talkStart.getTime().getTime());
                }
            }

            if (date != null) {
                // A talk matches if it starts on the same day of the same year as the date, or if
                // it started before that instant and ends after it.
                if ((now.get(GregorianCalendar.YEAR) == talkStart.get(GregorianCalendar.YEAR) &&
                        now.get(GregorianCalendar.DAY_OF_YEAR) == talkStart.get(GregorianCalendar.DAY_OF_YEAR)) ||
                        talkStart.before(now) && talk.getEnd().after(now.getTime())) {
                    filteredItems.add(item);
                }
            } else {
                // Both bounds are strict, so a talk starting exactly at the reference time is not
                // taken by this branch.
                if (talkStart.after(now) && talkStart.before(nextDay)) {
                    filteredItems.add(item);
                } else {
                    long duration = talk.getEnd().getTime() - talk.getStart().getTime();
                    long spanned = talk.getEnd().getTime() - now.getTime().getTime();

                    // A talk already under way is kept only if it lasts at least 4 hours
                    // (14,400,000 ms) and ends at least 15 minutes (900,000 ms) after the
                    // reference time; a talk from 09:00 to 17:00 checked at 16:50 is dropped.
                    if (talkStart.before(now) && (duration >= 1000 * 60 * 60 * 4) && (spanned >= 1000 * 60 * 15)) {
                        Calendar talkEnd = GregorianCalendar.getInstance();
                        talkEnd.setTime(talk.getEnd());
                        if (talkEnd.after(nextDay)) {
                            Calendar cmp = GregorianCalendar.getInstance();
                            // For a talk ending after the next midnight, cmp puts its end time of
                            // day on the reference day, so an end at 18:00 three days later gives
                            // 18:00 today.
                            cmp.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
                                    talkEnd.get(Calendar.HOUR_OF_DAY), talkEnd.get(Calendar.MINUTE), talkEnd.get(Calendar.SECOND));

                            // A talk from 09:00 one day to 18:00 two days later, checked at 17:50,
                            // is 10 minutes from cmp and ends later in the day than it starts, so
                            // it is skipped.
                            if ((cmp.getTime().getTime() - now.getTime().getTime()) < (1000 * 60 * 15)) {
                                // skip when the end time of day lies after the start time of day
                                if (!(talkEnd.get(Calendar.HOUR_OF_DAY) < talkStart.get(Calendar.HOUR_OF_DAY) ||
                                        ((talkEnd.get(Calendar.HOUR_OF_DAY) == talkStart.get(Calendar.HOUR_OF_DAY)) && talkEnd.get(Calendar.MINUTE) < talkStart.get(Calendar.MINUTE)) ||
                                        (talkEnd.get(Calendar.HOUR_OF_DAY) == talkStart.get(Calendar.HOUR_OF_DAY) && talkEnd.get(Calendar.MINUTE) == talkStart.get(Calendar.MINUTE) && talkEnd.get(Calendar.SECOND) <= talkStart.get(Calendar.SECOND))
                                        )) {
                                    continue;
                                }
                            }

                            filteredItems.add(item);
                        } else {
                            filteredItems.add(item);
                        }
                    }
                }
            }
        }
        if (listener != null) {
            // Null is sent when the reference time is at or after the latest start; otherwise some
            // start lies after the reference time, so startDate holds the earliest one.
            listener.onDateFiltered((now.getTime().getTime() >= endDate) ? null : new Date(startDate));
        }
        return filteredItems;
    }

    @Override
    public Class getEntityClass() {
        return Lecture.class;
    }
}
