/*
 * Runs a four-state fade cycle for an index bar drawn over a list. The owning view must forward
 * setSize, draw and onTouchEvent, and setSize must come first because bounds are built there.
 * Sections come from the adapter when it is a SectionIndexer, as String[] or ListCell[]. state,
 * alpha and the pending step message are shared by the touch methods, setState and a Handler that
 * changes alpha every 10 ms and repaints the bar's area of the list.
 */
package de.teldatix.android.eyeguidecf.guide2015.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * Draws a section index bar on the right side of a {@link ListView}, fades it in and out,
 * shows the selected section in a popup and scrolls the list when the bar is touched.
 */
final class SectionIndexOverlay {

    // STATES OF THE SECTION INDEX OVERLAY
    private static final int STATE_HIDDEN = 0;
    /**
     * setState ignores any value outside STATE_HIDDEN..STATE_HIDING, so these must stay numbered 0
     * to 3.
     */
    private static final int STATE_SHOWING = 1;
    private static final int STATE_SHOWN = 2;
    private static final int STATE_HIDING = 3;

    /**
     * density scales padding and corner sizes; scaledDensity scales text sizes.
     */
    private final float density;
    private final float scaledDensity;

    // the scaled with of the longest section title
    private float labelWidth;
    // the width of the section on the side of the List
    private final float barWidth;
    // the padding between section bar and section mark
    private final float padding;
    // the height of the view
    private int viewHeight;
    // the width of the view
    private int viewWidth;

    private final float bubblePadding;

    /**
     * alpha runs from 0 to 1 and scales the opacity of the bar and its keys; the popup bubble uses
     * a fixed alpha.
     */
    private int state = STATE_HIDDEN;
    private float alpha;
    /**
     * -1 means no popup; it is set only during a drag.
     */
    private int selectedSection = -1;
    private boolean dragging = false;
    private ListView listView = null;
    private SectionIndexer indexer = null;
    private ListCell[] sections = null;
    /**
     * bounds and invalidRect stay null until setSize runs, and draw and contains use bounds
     * directly.
     */
    private RectF bounds;
    private Rect invalidRect; // used for invalidate regions during setState animation

    /**
     * setAdapter must run before measureLabels so the keys are known when the width is measured.
     * barWidth adds 8 px to the rounded widest key: a 23.6 px key gives 32 px. A later setAdapter
     * does not change this width.
     */
    public SectionIndexOverlay(Context context, ListView listView) {
        density = context.getResources().getDisplayMetrics().density;
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

        this.listView = listView;
        setAdapter(this.listView.getAdapter());
        measureLabels();
        barWidth = Math.round(labelWidth) + 8; // add small padding to text
        padding = 10 * density;

        bubblePadding = 5 * density;
    }

    public int getState() {
        return state;
    }

    /**
     * Example at density 2 (padding 20), barWidth 32, in a 720x1200 view: left 668, top 60, right
     * 700, bottom 1180. roundOut widens invalidRect to whole pixels so that repaints cover the
     * bar's fractional edges.
     */
    public void setSize(int width, int height, int oldWidth, int oldHeight) {
        viewWidth = width;
        viewHeight = height;

        bounds = new RectF(width - padding - barWidth, 3 * padding, width - padding, height - padding);
        invalidRect = new Rect();
        bounds.roundOut(invalidRect);
    }

    /**
     * An adapter that is not a SectionIndexer leaves the previous indexer and sections unchanged.
     * Sections in any other array type become null, and the bar is then drawn without keys.
     */
    public void setAdapter(Adapter adapter) {
        // If the adapter implements the SectionIndexer interface, take this as the sections
        if (adapter instanceof SectionIndexer) {
            this.indexer = (SectionIndexer) adapter;
            Object[] sections = indexer.getSections();
            if (sections instanceof String[]) {
                // Converting the list of strings to the list of cells
                this.sections = ListCell.fromStrings((String[]) sections);
            } else if (sections instanceof ListCell[]) {
                // Passing the list of cells
                this.sections = (ListCell[]) sections;
            } else {
                // Unknown section format
                this.sections = null;
            }
        }
    }

    /**
     * In STATE_HIDING this sets alpha back to 1 and restarts the 1000 ms delay; in STATE_SHOWING
     * or STATE_SHOWN nothing changes.
     */
    public void show() {
        if (state == STATE_HIDING) {
            // restarts the hiding delay with full opacity
            setState(STATE_HIDING);
        } else if (state == STATE_HIDDEN) {
            setState(STATE_SHOWING);
        }
    }

    /**
     * Only STATE_SHOWN starts hiding; a bar that is still fading in reaches STATE_SHOWN and then
     * hides through the handler.
     */
    public void hide() {
        if (state == STATE_SHOWN) {
            setState(STATE_HIDING);
        }
    }

    public void draw(Canvas canvas) {
        if (state == STATE_HIDDEN) {
            return;
        }
        // DRAWING SECTION BAR
        Paint barPaint = new Paint();
        barPaint.setColor(Color.BLACK);
        barPaint.setAlpha((int) (alpha * 64));
        barPaint.setAntiAlias(true);
        canvas.drawRoundRect(bounds, 5 * density, 5 * density, barPaint);

        // DRAWING SECTION TITLES
        // only if the section array is not empty
        if ((sections != null) && (sections.length > 0)) {
            // DRAWING SECTION POPUP MESSAGE
            if (selectedSection >= 0) {
                Paint messagePaint = new Paint();
                messagePaint.setColor(Color.BLACK);
                messagePaint.setAlpha(96);
                messagePaint.setAntiAlias(true);
                messagePaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));

                Paint messageTextPaint = new Paint();
                messageTextPaint.setColor(Color.WHITE);
                messageTextPaint.setAntiAlias(true);
                messageTextPaint.setTextSize(50 * scaledDensity);

                String text = sections[selectedSection].getDisplayText();

                float textWidth = messageTextPaint.measureText(text);

                // Bubble height is the line height plus padding above and below. A narrower width
                // is raised to that height, so a one-letter section gets a square bubble centred
                // in the view.
                float textHeight = 2 * bubblePadding + messageTextPaint.descent() - messageTextPaint.ascent();
                float rectWidth = 2 * bubblePadding + textWidth;

                if (rectWidth < textHeight) {
                    rectWidth = textHeight;
                }

                RectF rectangle = new RectF((viewWidth - rectWidth) / 2, (viewHeight - textHeight) / 2, (viewWidth - rectWidth) / 2 +
                        rectWidth, (viewHeight - textHeight) / 2 + textHeight);

                canvas.drawRoundRect(rectangle, 5 * density, 5 * density, messagePaint);

                // ascent is negative, so top + bubblePadding - ascent puts the baseline one ascent
                // below the padded top.
                canvas.drawText(text, rectangle.left + (rectWidth - textWidth) / 2 - 1, rectangle.top + bubblePadding -
                        messageTextPaint.ascent() + 1, messageTextPaint);
            }

            Paint sectionPaint = new Paint();
            sectionPaint.setColor(Color.WHITE);
            sectionPaint.setAlpha((int) (255 * alpha));
            sectionPaint.setAntiAlias(true);
            sectionPaint.setTextSize(12 * scaledDensity);

            // The bar height minus one padding at each end is split into equal slots, and each key
            // is centred in its slot. Example: height 1120, padding 20 and 26 sections give slots
            // of about 41.5 px.
            float interval = (bounds.height() - 2 * padding) / sections.length;
            float textSize = sectionPaint.descent() - sectionPaint.ascent();
            float marginTopBottom = (interval - textSize) / 2;

            for (int offset = 0; offset < sections.length; offset++) {
                // The bar shows the key, while the popup shows getDisplayText, which may be a
                // longer label.
                String text = sections[offset].getKey();
                float lMarg = (barWidth - sectionPaint.measureText(text)) / 2;

                canvas.drawText(text, bounds.left + lMarg, bounds.top + padding + offset * interval + marginTopBottom -
                        sectionPaint.ascent(), sectionPaint);
            }
        }
    }

    /**
     * A down inside a visible bar starts a drag, selects and scrolls to the section under the
     * finger, and consumes the event. A down elsewhere only wakes the bar and returns false so the
     * list still gets it. STATE_SHOWN cancels the pending step, so the bar stays up until the up
     * event starts hiding.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if ((state != STATE_HIDDEN) && contains(event.getX(), event.getY())) {
                    setState(STATE_SHOWN);
                    dragging = true;
                    selectedSection = getSectionForY(event.getY());

                    listView.setSelection(indexer.getPositionForSection(selectedSection));
                    return true;
                } else {
                    if (state == STATE_HIDING) {
                        setState(STATE_SHOWN);
                    }
                    if (state == STATE_HIDDEN) {
                        setState(STATE_SHOWING);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    selectedSection = -1;
                }
                if (state == STATE_SHOWN) {
                    setState(STATE_HIDING);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // While dragging, moves outside the bar keep the last selection but are still
                // consumed.
                if (dragging) {
                    if (contains(event.getX(), event.getY())) {
                        selectedSection = getSectionForY(event.getY());
                        listView.setSelection(indexer.getPositionForSection(selectedSection));
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Width starts at that of "aaaa" at 12 sp, so short keys still get a usable bar, and grows to
     * the widest key.
     */
    private void measureLabels() {
        Paint paint = new Paint();
        paint.setTextSize(12 * scaledDensity);

        labelWidth = paint.measureText("aaaa");

        if ((sections != null) && (sections.length > 0)) {
            for (ListCell section : sections) {
                String text = section.getKey();
                if (paint.measureText(text) > labelWidth) {
                    labelWidth = paint.measureText(text);
                }
            }
        }

    }

    /**
     * HIDING sets alpha to 1 and waits 1000 ms before the first fade step; SHOWING sets alpha to 0
     * and steps at once; HIDDEN and SHOWN cancel the pending step.
     */
    private void setState(int state) {
        if ((state < STATE_HIDDEN) || (state > STATE_HIDING)) {
            return;
        }

        this.state = state;

        switch (this.state) {
            case STATE_HIDING:
                alpha = 1;
                scheduleStep(1000);
                break;
            case STATE_HIDDEN:
                animationHandler.removeMessages(0);
                break;
            case STATE_SHOWING:
                alpha = 0;
                scheduleStep(0);
                break;
            case STATE_SHOWN:
                animationHandler.removeMessages(0);
                break;
        }
    }

    /**
     * Accepts any point at or right of the bar's left edge and within its top and bottom, so
     * touches in the right padding count as on the bar.
     */
    public boolean contains(float x, float y) {
        return x >= bounds.left && y >= bounds.top && y <= bounds.top
                + bounds.height();
    }

    /**
     * Uses the same slots as draw and clamps the padded ends to the first and last section.
     * Example: top 60, padding 20, height 1120 and 26 sections: y 500 gives (500 - 80) / 41.5 =
     * 10.1, so section 10.
     */
    private int getSectionForY(float y) {
        if ((sections == null) || (sections.length == 0)) {
            return 0;
        }
        if (y < bounds.top + padding) {
            return 0;
        }
        if (y >= bounds.top + bounds.height() - padding) {
            return sections.length - 1;
        }
        return (int) ((y - bounds.top - padding) / ((bounds.height() - 2 * padding) / sections.length));
    }

    /**
     * Removing first keeps at most one step message pending.
     */
    private void scheduleStep(long delay) {
        animationHandler.removeMessages(0);
        animationHandler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + delay);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the overlay, so the
     * fade steps run on that thread.
     */
    private final Handler animationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (state) {
                case STATE_HIDING:
                    // Each step moves alpha a fifth of the way toward its target, giving 0.8^n
                    // when hiding and 1 - 0.8^n when showing. Either way it passes the 0.1 or 0.9
                    // cut after 11 steps, about 110 ms plus message delay.
                    alpha -= 0.2 * alpha;
                    if (alpha < 0.1) {
                        alpha = 0;
                        setState(STATE_HIDDEN);
                    }

                    if (invalidRect != null) {
                        listView.invalidate(invalidRect);
                    } else {
                        listView.invalidate();
                    }

                    scheduleStep(10);
                    break;
                case STATE_SHOWING:
                    alpha += 0.2 * (1. - alpha);
                    if (alpha > 0.9) {
                        alpha = 1;
                        setState(STATE_SHOWN);
                    }

                    if (invalidRect != null) {
                        listView.invalidate(invalidRect);
                    } else {
                        listView.invalidate();
                    }

                    // This step is scheduled even after reaching STATE_SHOWN, so it lands in the
                    // SHOWN case and starts hiding; a bar that fades in hides again after about a
                    // second.
                    scheduleStep(10);
                    break;
                case STATE_SHOWN:
                    setState(STATE_HIDING);
                    break;
            }
        }
    };
}
