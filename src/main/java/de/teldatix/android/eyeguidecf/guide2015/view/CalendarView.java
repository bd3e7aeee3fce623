/*
 * Lays out and draws a scrollable day timetable. setAdapter derives the hour range from the talks
 * and calls layoutBoxes, which fills three parallel lists (box rectangle, talk, colour) in the
 * same index order. onSizeChanged redoes that layout once the width is known, onDraw paints from
 * those lists, and findTalkAt searches them for taps. The scroll position is the View's own
 * scrollY; clampScroll keeps it within the content height, and saveState and setAdapter carry it
 * across recreation.
 */
package de.teldatix.android.eyeguidecf.guide2015.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Day view of talks: a column per adapter group under its title, the talks drawn as boxes from
 * their start to their end time against an hour scale, overlapping talks side by side. The view
 * scrolls vertically; a tap on a box reports its talk.
 */
public final class CalendarView extends View {

    /**
     * Supplies the groups of one day; all talks of a group share one column and colour.
     */
    public interface CalendarAdapter {
        int getGroupCount();

        String getGroupTitle(int position);

        /**
         * Each group's talks, in the order that layoutBoxes assigns lanes; an empty list gives an
         * empty column.
         */
        List<Lecture> getGroupItems(int position);

        /**
         * The colour is used opaque for the box outline and group title, and at alpha 64 for the
         * box fill.
         */
        int getGroupColor(int position);
    }

    public interface OnTalkEntryClickedListener {
        void onEventClicked(Lecture talk);

        void showMessage(String message);
    }

    /**
     * Bundle key under which saveState stores scrollY and setAdapter reads it back.
     */
    private static final String STATE_SCROLL = "calendarScrollY";
    // Talks without a usable end time are drawn this long.
    private static final int DEFAULT_MINUTES = 30;

    /**
     * Pixels per dp; every size below is a dp value times this.
     */
    private final float density;
    private final Paint linePaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boxPaint = new Paint();
    /**
     * Distance in pixels a finger must move from ACTION_DOWN before the view scrolls and the touch
     * stops counting as a tap.
     */
    private final int touchSlop;

    private CalendarAdapter adapter;
    private OnTalkEntryClickedListener listener;

    // first and last hour of the scale
    private int firstHour = 8;
    /**
     * Both are replaced by setAdapter; contentHeight and yFor depend on them, so layoutBoxes must
     * run after they change.
     */
    private int lastHour = 18;

    /**
     * Parallel lists: index i of each describes the same box, in drawing order.
     */
    private final List<RectF> boxes = new ArrayList<>();
    private final List<Lecture> boxTalks = new ArrayList<>();
    private final List<Integer> boxColors = new ArrayList<>();

    /**
     * downY is where the gesture began (for the slop test), lastY the previous event's y (for each
     * scroll step), and moved records whether the slop was exceeded.
     */
    private float downY;
    private float lastY;
    private boolean moved;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(1);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(12 * density);
    }

    public void setOnTalkEntryClickedListener(OnTalkEntryClickedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the adapter's groups; a state from saveState restores the scroll position, without one
     * the view scrolls to the first talk.
     */
    public void setAdapter(CalendarAdapter adapter, Bundle savedState) {
        this.adapter = adapter;
        // These start at the extremes so that any talk narrows them; with no talks, first stays
        // 1440 and last 0, which falls through to the 8 to 18 default.
        int first = 24 * 60;
        int last = 0;
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            for (Lecture talk : adapter.getGroupItems(g)) {
                first = Math.min(first, minuteOfDay(talk.getStart()));
                last = Math.max(last, endMinute(talk));
            }
        }
        if (first < last) {
            // Example: talks 9:15 to 10:45 and 13:00 to 14:00 give first 555 and last 840, so
            // firstHour is 9 and lastHour is (840+59)/60 = 14; the +59 rounds a partial hour up,
            // and 24 caps it at midnight.
            firstHour = first / 60;
            lastHour = Math.min(24, (last + 59) / 60);
        } else {
            firstHour = 8;
            lastHour = 18;
        }
        // Runs after the hour range is set because box positions come from yFor; while the width
        // is still 0 it leaves the lists empty, and onSizeChanged fills them later.
        layoutBoxes();
        if (savedState != null && savedState.containsKey(STATE_SCROLL)) {
            scrollTo(0, savedState.getInt(STATE_SCROLL));
        } else {
            scrollTo(0, 0);
        }
        // A saved offset may exceed the new content height, e.g. when the day spans fewer hours.
        clampScroll();
        invalidate();
    }

    public void saveState(Bundle outState) {
        outState.putInt(STATE_SCROLL, getScrollY());
    }

    private float hourHeight() {
        return 60 * density;
    }

    private float headerHeight() {
        return 24 * density;
    }

    private float scaleWidth() {
        return 48 * density;
    }

    private float contentHeight() {
        return headerHeight() + (lastHour - firstHour) * hourHeight();
    }

    private static int minuteOfDay(Date date) {
        // A talk without a start counts as midnight.
        if (date == null) {
            return 0;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    // The end on another day than the start is taken as midnight.
    private static int endMinute(Lecture talk) {
        int start = minuteOfDay(talk.getStart());
        Date end = talk.getEnd();
        if (end == null || talk.getStart() == null || !end.after(talk.getStart())) {
            // A missing start or end, or an end not after the start, gives a default-length box.
            return start + DEFAULT_MINUTES;
        }
        // The duration in whole minutes is added to the start minute; a talk from 23:30 lasting 90
        // minutes gives 1410 + 90 = 1500, capped to 1440.
        long minutes = (end.getTime() - talk.getStart().getTime()) / 60000L;
        return (int) Math.min(24 * 60, start + minutes);
    }

    private float yFor(int minute) {
        // Example: with firstHour 9, 10:00 (minute 600) maps to headerHeight + 60 dp, one hour
        // below the header.
        return headerHeight() + (minute - firstHour * 60) * hourHeight() / 60f;
    }

    /**
     * Places every talk: one column per group, inside it a lane per talk that overlaps an earlier
     * one still running.
     */
    private void layoutBoxes() {
        boxes.clear();
        boxTalks.clear();
        boxColors.clear();
        // A width of 0 means the view is not yet measured; onSizeChanged calls this again.
        if (adapter == null || getWidth() == 0) {
            return;
        }
        int groups = adapter.getGroupCount();
        if (groups == 0) {
            return;
        }
        // The hour scale takes a fixed strip on the left, and the rest is split evenly among the
        // groups.
        float columnWidth = (getWidth() - scaleWidth()) / groups;
        for (int g = 0; g < groups; g++) {
            List<Lecture> talks = adapter.getGroupItems(g);
            int[] lanes = new int[talks.size()];
            int laneCount = 1;
            List<Integer> laneEnds = new ArrayList<>();
            for (int i = 0; i < talks.size(); i++) {
                int start = minuteOfDay(talks.get(i).getStart());
                int lane = 0;
                // Greedy lane choice: a talk takes the first lane whose last talk has ended by its
                // start, else a new lane. Talks 9:00 to 10:00, 9:30 to 10:30 and 10:00 to 11:00,
                // in that adapter order, go to lanes 0, 1 and 0, since lane 0's end of 600 is not
                // after 600; laneCount becomes 2.
                while (lane < laneEnds.size() && laneEnds.get(lane) > start) {
                    lane++;
                }
                if (lane == laneEnds.size()) {
                    laneEnds.add(0);
                }
                laneEnds.set(lane, endMinute(talks.get(i)));
                lanes[i] = lane;
                laneCount = Math.max(laneCount, lane + 1);
            }
            // Every talk in the column gets the width set by its busiest overlap, even a talk that
            // overlaps nothing.
            float laneWidth = columnWidth / laneCount;
            float left = scaleWidth() + g * columnWidth;
            for (int i = 0; i < talks.size(); i++) {
                Lecture talk = talks.get(i);
                float x = left + lanes[i] * laneWidth;
                // Inset by 1 dp on each side so that neighbouring boxes keep a gap.
                boxes.add(new RectF(x + density, yFor(minuteOfDay(talk.getStart())),
                        x + laneWidth - density, yFor(endMinute(talk))));
                boxTalks.add(talk);
                boxColors.add(adapter.getGroupColor(g));
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Width and height are only known now, so the boxes are placed again and the scroll limit
        // is rechecked.
        layoutBoxes();
        clampScroll();
    }

    private void clampScroll() {
        // The largest offset that still fills the view; 0 when the content is shorter than the
        // view.
        int max = (int) Math.max(0, contentHeight() - getHeight());
        scrollTo(0, Math.max(0, Math.min(getScrollY(), max)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float right = getWidth();
        // One line per hour including lastHour, so the bottom edge of the last hour is drawn too;
        // each label is shifted half a text size down to sit on its line.
        for (int hour = firstHour; hour <= lastHour; hour++) {
            float y = yFor(hour * 60);
            canvas.drawLine(scaleWidth(), y, right, y, linePaint);
            canvas.drawText(String.format(Locale.ROOT, "%02d:00", hour), 4 * density,
                    y + textPaint.getTextSize() / 2, textPaint);
        }

        for (int i = 0; i < boxes.size(); i++) {
            RectF box = boxes.get(i);
            int color = boxColors.get(i);
            boxPaint.setStyle(Paint.Style.FILL);
            // A translucent fill (alpha 64 of 255) goes under an opaque outline in the group
            // colour.
            boxPaint.setColor(Color.argb(64, Color.red(color), Color.green(color), Color.blue(color)));
            canvas.drawRect(box, boxPaint);
            boxPaint.setStyle(Paint.Style.STROKE);
            boxPaint.setColor(color);
            canvas.drawRect(box, boxPaint);
            String title = boxTalks.get(i).getTitle();
            if (!TextUtils.isEmpty(title)) {
                canvas.save();
                // Clipping stops a long title at the box edge; save and restore lift the clip
                // before the next box.
                canvas.clipRect(box);
                canvas.drawText(title, box.left + 2 * density, box.top + textPaint.getTextSize(), textPaint);
                canvas.restore();
            }
        }

        // The group titles stay on top while the talks scroll beneath them.
        if (adapter != null && adapter.getGroupCount() > 0) {
            // The canvas is already shifted by the scroll offset, so drawing at scrollY puts the
            // header at the view's top edge; it is drawn last so it covers boxes scrolled under
            // it.
            float top = getScrollY();
            boxPaint.setStyle(Paint.Style.FILL);
            boxPaint.setColor(Color.WHITE);
            canvas.drawRect(0, top, right, top + headerHeight(), boxPaint);
            float columnWidth = (right - scaleWidth()) / adapter.getGroupCount();
            for (int g = 0; g < adapter.getGroupCount(); g++) {
                float left = scaleWidth() + g * columnWidth;
                String title = adapter.getGroupTitle(g);
                textPaint.setColor(adapter.getGroupColor(g));
                canvas.save();
                canvas.clipRect(left, top, left + columnWidth, top + headerHeight());
                canvas.drawText(title != null ? title : "", left + 2 * density,
                        top + headerHeight() - 6 * density, textPaint);
                canvas.restore();
            }
            // textPaint is shared with the hour labels and box titles, so its colour goes back to
            // the one set in the constructor.
            textPaint.setColor(Color.DKGRAY);
        }
    }

    /**
     * The talk whose box holds the point in content coordinates; null outside every box.
     */
    Lecture findTalkAt(float x, float y) {
        // Searched from the end because later boxes are drawn over earlier ones, so the topmost
        // box wins.
        for (int i = boxes.size() - 1; i >= 0; i--) {
            if (boxes.get(i).contains(x, y)) {
                return boxTalks.get(i);
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                moved = false;
                // Returning true claims the gesture, so the move and up events reach this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getY() - downY) > touchSlop) {
                    moved = true;
                }
                if (moved) {
                    // Scrolls by the finger's movement since the previous event; the content
                    // follows the finger, so moving down lowers the offset.
                    scrollBy(0, (int) (lastY - event.getY()));
                    clampScroll();
                }
                // Updated even before the slop is passed, so the first scroll step is only the
                // latest movement, not the whole distance from downY.
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // Taps on the pinned header select no talk; y is converted to content coordinates
                // by adding scrollY.
                if (!moved && event.getY() > headerHeight()) {
                    Lecture talk = findTalkAt(event.getX(), event.getY() + getScrollY());
                    if (talk != null && listener != null) {
                        listener.onEventClicked(talk);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
