/*
 * Shows the user's favourite talks grouped by calendar day, and reloads them when the sync manager
 * reports a matching change. Every preload or refresh builds the adapter again from the current
 * favourites. State saved with the instance waits in pendingState and reaches the view only on the
 * first load after a restore. Clicking a talk either opens the system calendar event or passes a
 * guide URI to the host callbacks.
 */
package de.teldatix.android.eyeguidecf.guide2015.calendar;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.guide2015.data.model.EntityLoader;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.lecture.CompanyAppointment;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.lecture.PrivateTalk;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncCallback;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.guide2015.view.CalendarView;
import de.teldatix.android.eyeguidecf.util.AppUtils;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class FavouritesCalendarFragment extends CalendarFragment
        implements SyncCallback {

    /**
     * Restored view state that waits for the first setAdapter call; takeSavedState consumes and
     * clears it.
     */
    private Bundle pendingState;

    @Override
    protected CalendarView.CalendarAdapter createAdapter() {
        return new DayAdapter();
    }

    @Override
    protected Bundle takeSavedState() {
        // Hands the state out only once, so a later refresh passes null instead of the old
        // restored state.
        final Bundle result = pendingState;
        if (pendingState != null) {
            pendingState = null;
        }
        return result;
    }

    @Override
    protected void initViews(final View rootView, Bundle savedState) {
        // Paired with removeListener in onDestroyView.
        SyncManager.getInstance().addListener(this);
        pendingState = savedState;
    }

    @Override
    public void onDestroyView() {
        SyncManager.getInstance().removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onEventClicked(Lecture talk) {
        // Private talks open the system calendar event by id on API 14 and later; everything else,
        // and any talk on older devices, opens the guide page for its code; a company appointment
        // opens its own page, as the programme opens it.
        Uri page = talk instanceof CompanyAppointment ? GuideUriBuilder.appointmentUri(talk.getId())
                : GuideUriBuilder.talkUri(talk.getCode());
        // CalendarContract exists from API 14 on, so the event URI is only built on those devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (talk instanceof PrivateTalk) {
                // Appending the talk's id to the events content URI gives the URI of that single
                // calendar event.
                Uri uri = ContentUris.withAppendedId(
                        CalendarContract.Events.CONTENT_URI,
                        Long.valueOf(((PrivateTalk) talk).getId()));
                startActivityForResult(
                        new Intent(Intent.ACTION_VIEW).setData(uri),
                        155);
            } else {
                callbacks.handleUri(page);
            }
        } else {
            callbacks.handleUri(page);
        }
    }

    @Override
    public void onObjectChanged(String identifier, Class objType, Integer message) {
        // Bit 4 triggers a reload only for Lecture changes, while bit 2 triggers one for any type.
        // For example, a Lecture change with message 6 reloads, and so does any change with
        // message 2, but a non-Lecture change with message 4 does not.
        if (objType.equals(Lecture.class) && (message & 4) != 0) {
            refresh();
        } else if ((message & 2) != 0) {
            refresh();
        }
    }

    /**
     * Loads the favourite talks again and shows them.
     */
    private void refresh() {
        // doPreload builds a new DayAdapter from the current favourites, and loadData then gives
        // it to the view with the state from takeSavedState.
        doPreload();
        loadData();
    }

    @Override
    public void onSyncStarted() {
    }

    @Override
    public void onSyncFinished() {

    }

    @Override
    protected void loadData() {
        super.loadData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the calendar view's state next to the fragment's own state, so that a restored
        // instance can pass it back through initViews into pendingState.
        getCalendarView().saveState(outState);
    }

    private final class DayAdapter implements CalendarView.CalendarAdapter {
        /**
         * Talks split into one list per calendar day, with the lists in day order; this stays null
         * when there are no favourites.
         */
        private ArrayList<ArrayList<Lecture>> dayGroups;

        public DayAdapter() {
            List talks = EntityLoader.getFavouriteLectures();
            if (!talks.isEmpty()) {
                final Calendar firstCal = Calendar.getInstance();
                final Calendar secondCal = Calendar.getInstance();
                // Orders by year, then by day of year only, so talks on the same day compare
                // equal. Collections.sort is stable, so those talks keep the order the loader
                // returned.
                Collections.sort(talks, new Comparator<Entity>() {
                    @Override
                    public int compare(final Entity lhs, final Entity rhs) {
                        firstCal.setTime(((Lecture) lhs).getStart());
                        secondCal.setTime(((Lecture) rhs).getStart());
                        if (firstCal.get(Calendar.YEAR) == secondCal
                                .get(Calendar.YEAR)) {
                            if (firstCal.get(Calendar.DAY_OF_YEAR) == secondCal
                                    .get(Calendar.DAY_OF_YEAR)) {
                                return 0;
                            }
                            return firstCal.get(Calendar.DAY_OF_YEAR) <= secondCal
                                    .get(Calendar.DAY_OF_YEAR) ? -1 : 1;
                        }
                        return firstCal.get(Calendar.YEAR) < secondCal
                                .get(Calendar.YEAR) ? -1 : 1;
                    }
                });

                // Walks the sorted talks and starts a new group whenever the year or the day of
                // year changes. For example, starts on days 60, 60 and 61 give one group of two
                // and one group of one.
                dayGroups = new ArrayList<>();
                ArrayList dayGroup = new ArrayList<>();
                dayGroup.add(talks.get(0));
                firstCal.setTime(((Lecture) talks.get(0)).getStart());
                int year = firstCal.get(Calendar.YEAR);
                int day = firstCal.get(Calendar.DAY_OF_YEAR);

                for (int i = 1; i < talks.size(); i++) {
                    firstCal.setTime(((Lecture) talks.get(i)).getStart());
                    if (year != firstCal.get(Calendar.YEAR)
                            || day != firstCal.get(Calendar.DAY_OF_YEAR)) {
                        dayGroups.add(dayGroup);
                        dayGroup = new ArrayList<>();
                        year = firstCal.get(Calendar.YEAR);
                        day = firstCal.get(Calendar.DAY_OF_YEAR);
                    }
                    dayGroup.add(talks.get(i));
                }
                // Adds the last open group, which the loop itself never closes.
                dayGroups.add(dayGroup);
            }

        }

        @Override
        public int getGroupCount() {
            // An empty favourites list leaves dayGroups null, which counts as zero groups.
            return dayGroups == null ? 0 : dayGroups.size();
        }

        @Override
        public String getGroupTitle(int pos) {
            // Every group holds at least one talk, so the start of its first talk names the day.
            return AppUtils.formatLongDate(
                    dayGroups.get(pos).get(0).getStart(), false);
        }

        @Override
        public List<Lecture> getGroupItems(int pos) {
            return dayGroups.get(pos);
        }

        @Override
        public int getGroupColor(int pos) {
            return COLORS[pos % COLORS.length];
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_favourites_calendar;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
