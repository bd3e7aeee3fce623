/*
 * Shows the talks of each theme one day at a time, with a row of day buttons to pick the day.
 * Building the groups splits each theme's talks into per-day DayGroups, files them under a
 * yyyyMMdd key and records one start date for each distinct key. loadData then makes one button
 * per recorded date. Checking a button gives the calendar view an adapter over all theme groups
 * for that date, and the index of the chosen button is saved under "calDay" so it can be checked
 * again after a restore.
 */
package de.teldatix.android.eyeguidecf.guide2015.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.lecture.TopicLectureQuery;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.ThemeQuery;
import de.teldatix.android.eyeguidecf.guide2015.view.CalendarView;
import de.teldatix.android.eyeguidecf.util.AppUtils;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class ThemesCalendarFragment extends CalendarFragment
        implements RadioGroup.OnCheckedChangeListener {

    /**
     * Gives day keys in digits that do not depend on the locale. Two talks at 09:00 and 16:30 on
     * the same day share a key, so the groups of different themes on that day land in one list.
     */
    private static final SimpleDateFormat DATE_KEY_FORMAT = new SimpleDateFormat(
            "yyyyMMdd", Locale.ROOT);

    private final class DayGroup {
        final Theme source;
        final ArrayList<Lecture> events;

        public DayGroup(Theme source, ArrayList<Lecture> events) {
            this.source = source;
            this.events = events;
        }
    }

    private final class ThemesDayAdapter implements CalendarView.CalendarAdapter {

        /**
         * Groups of a single date, one for each theme that has talks on that day.
         */
        final ArrayList<DayGroup> dayGroups;

        public ThemesDayAdapter(ArrayList<DayGroup> dayGroups) {
            this.dayGroups = dayGroups;
        }

        @Override
        public int getGroupCount() {
            return dayGroups.size();
        }

        @Override
        public String getGroupTitle(int position) {
            return dayGroups.get(position).source.getName9();
        }

        @Override
        public List<Lecture> getGroupItems(int position) {
            return dayGroups.get(position).events;
        }

        @Override
        public int getGroupColor(int index) {
            return COLORS[index % COLORS.length];
        }
    }

    /**
     * Restored view state; the first onCheckedChanged uses it and then clears it.
     */
    private Bundle savedState;
    /**
     * Groups per day key from formatDateKey; each list is exactly what ThemesDayAdapter shows for
     * that day.
     */
    private HashMap<String, ArrayList<DayGroup>> dayGroupsByDate;
    /**
     * One start date per day key, kept sorted; a button's position in the row is its index here.
     */
    private ArrayList<Date> dates;

    private RadioGroup radioGroup;

    private String eventId;

    /**
     * Index of the checked day button; stays null until a day is checked or restored.
     */
    private Integer selectedDay;

    @Override
    protected void initViews(View rootView, Bundle savedState) {
        if (savedState != null) {
            this.savedState = savedState;
            // -1 means no day was saved, and loadData then checks the first button.
            selectedDay = savedState.getInt("calDay", -1);
        }
        radioGroup = (RadioGroup) rootView
                .findViewById(R.id.fragment_talks_themes_calendar_timeline_group);
        radioGroup.setOnCheckedChangeListener(this);

        // The "id" query parameter of the fragment's uri scopes the ThemeQuery in buildDayGroups.
        eventId = uri.getQueryParameter("id");

    }

    /**
     * Returns null on purpose so the base loadData does nothing; the adapter is set per
     * date when a day button is checked.
     */
    @Override
    protected CalendarView.CalendarAdapter createAdapter() {
        buildDayGroups();
        return null;
    }

    @Override
    protected Bundle takeSavedState() {
        Bundle result = new Bundle();
        // Returns a fresh bundle with the view's current state, so switching days carries that
        // state over to the new adapter.
        getCalendarView().saveState(result);
        return result;
    }

    private void buildDayGroups() {
        final Calendar firstCal = Calendar.getInstance();
        final Calendar secondCal = Calendar.getInstance();

        dayGroupsByDate = new HashMap<>();
        dates = new ArrayList<>();

        ThemeQuery query = new ThemeQuery(eventId, Lecture.class);
        // Each found entity is treated as a Theme, and its talks are fetched by the theme's code.
        for (Entity entity : query.findAll(LoadMode.LIST)) {
            ArrayList talks = new TopicLectureQuery(entity.getCode())
                    .findAll(LoadMode.LIST);
            if (!talks.isEmpty()) {
                // Uses the same day-only ordering as the favourites calendar: year first, then day
                // of year, with talks on the same day left equal.
                Collections.sort(talks, new Comparator<Lecture>() {
                    @Override
                    public int compare(final Lecture lhs, final Lecture rhs) {
                        firstCal.setTime(lhs.getStart());
                        secondCal.setTime(rhs.getStart());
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
                Theme theme = (Theme) entity;
                // The first talk opens a group. Each later talk joins the open group while it
                // shares the day of year of the group's last talk, and otherwise opens a new
                // group; days 10, 10 and 11 give groups of two and one.
                DayGroup dayGroup = createDayGroup(theme, (Lecture) talks.get(0), dates);

                for (int i = 1; i < talks.size(); i++) {
                    Lecture lastLecture = dayGroup.events
                            .get(dayGroup.events.size() - 1);
                    Lecture currentLecture = (Lecture) talks.get(i);
                    firstCal.setTime(lastLecture.getStart());
                    secondCal.setTime(currentLecture.getStart());
                    if (firstCal.get(Calendar.DAY_OF_YEAR) != secondCal
                            .get(Calendar.DAY_OF_YEAR)) {
                        dayGroup = createDayGroup(theme, currentLecture, dates);
                    } else {
                        dayGroup.events.add(currentLecture);
                    }
                }
            }
        }

        // Dates are sorted only after all themes are read, because each theme adds its days in its
        // own order.
        sortDates(dates);
    }

    private void sortDates(ArrayList<Date> dateList) {
        Collections.sort(dateList, new Comparator<Date>() {
            @Override
            public int compare(final Date lhs, final Date rhs) {
                // Uses natural Date order. The entries stand for distinct days, so ordering the
                // instants also orders the days.
                return lhs.compareTo(rhs);
            }
        });
    }

    private String formatDateKey(Date date) {

        return DATE_KEY_FORMAT.format(date);
    }

    private DayGroup createDayGroup(Theme theme, Lecture firstLecture,
            ArrayList<Date> dates) {
        DayGroup result = new DayGroup(theme, new ArrayList<Lecture>());
        result.events.add(firstLecture);

        // Keyed by the first talk's day. A later theme with a talk on that day adds its group to
        // the same list instead of adding another date.
        final String dateKey = formatDateKey(firstLecture.getStart());

        if (!dayGroupsByDate.containsKey(dateKey)) {
            // Only the first group for a key records a date, so dates holds each day once, with
            // the start time of that group's first talk.
            dates.add(firstLecture.getStart());
            ArrayList<DayGroup> dayGroups = new ArrayList<>();
            dayGroupsByDate.put(dateKey, dayGroups);
            dayGroups.add(result);
        } else {
            dayGroupsByDate.get(dateKey).add(result);
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onEventClicked(Lecture talk) {
        callbacks.handleUri(GuideUriBuilder.talkUri(talk.getCode()));
    }

    @Override
    protected void loadData() {
        // Clears the buttons of an earlier load, so a reload does not append a second row.
        radioGroup.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // Joins day and month with the app's date separator, adding a trailing dot only when that
        // separator is a dot; "." gives d.M. and "/" gives d/M.
        SimpleDateFormat dateFormatCompact = new SimpleDateFormat("d"
                + AppUtils.getDateSeparator()
                + "M"
                + (".".equals(AppUtils.getDateSeparator()) ? "."
                        : ""));
        SimpleDateFormat dateFormatShort = new SimpleDateFormat("EE");

        for (int i = 0; i < dates.size(); i++) {
            Date date = dates.get(i);
            RadioButton button = (RadioButton) inflater.inflate(
                    R.layout.view_timeline_button, null);
            button.setText(dateFormatShort.format(date) + " "
                    + dateFormatCompact.format(date));
            // Read back in onCheckedChanged to pick the date, and remembered there as selectedDay.
            button.setTag(i);

            button.setChecked(false);
            // Zero width with weight 1 makes every button take an equal share of the row's width.
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                    0, RadioGroup.LayoutParams.MATCH_PARENT);
            params.rightMargin=10;
            params.weight = 1;
            radioGroup.addView(button, params);
        }

        if (selectedDay != null && selectedDay != -1) {
            // An index beyond the rebuilt buttons gives a null child, and then no day is checked.
            CompoundButton child = (CompoundButton) radioGroup.getChildAt(selectedDay);
            if (child != null) {
                // Checking the button runs onCheckedChanged, which sets the adapter for that day.
                child.setChecked(true);
            }
        } else {
            RadioButton first = (RadioButton) radioGroup.getChildAt(0);
            // there is no button when no theme has any talks
            if (first != null) {
                first.setChecked(true);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        final View childAt = radioGroup
                .findViewById(checkedId);
        // The tag is the index into dates set in loadData.
        selectedDay = (Integer) childAt.getTag();
        // Looks up the groups of that date by its day key. A restored state is used once; later
        // switches pass the view's current state from takeSavedState.
        getCalendarView().setAdapter(
                new ThemesDayAdapter(dayGroupsByDate
                        .get(formatDateKey(dates.get((int) childAt
                                .getTag())))),
                savedState != null ? savedState : takeSavedState());
        if (savedState != null) {
            savedState = null;
        }

    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getCalendarView().saveState(outState);
        // Saved next to the view state, so the same day button is checked again once initViews
        // reads the index back.
        if (selectedDay != null) {
            outState.putInt("calDay", selectedDay);
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_talks_themes_calendar;
    }

}
