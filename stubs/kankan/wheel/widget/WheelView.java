// Stand-in for the kankan Android wheel's kankan.wheel.widget.WheelView (the wheel library is not
// served): a vertical picker showing the current item between its neighbours. Dragging it up or
// down by one row height moves the current item by one.
package kankan.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends LinearLayout {
    /** Rows shown above and below the current item. */
    private static final int SIDE_ROWS = 2;

    private final List<OnWheelChangedListener> changingListeners = new CopyOnWriteArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new CopyOnWriteArrayList<OnWheelScrollListener>();
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidateWheel(true);
        }
    };
    private AbstractWheelTextAdapter viewAdapter;
    private int currentItem;
    private boolean scrolling;
    private float lastY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        if (viewAdapter != null) {
            viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        viewAdapter = adapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        invalidateWheel(true);
    }

    public AbstractWheelTextAdapter getViewAdapter() {
        return viewAdapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Selects index, kept inside the items, and tells the changing listeners. */
    public void setCurrentItem(int index) {
        int count = viewAdapter != null ? viewAdapter.getItemsCount() : 0;
        if (count == 0) {
            return;
        }
        // Out-of-range indexes are clamped to the first or last item here. The kankan wheel
        // ignores them instead, or wraps them around when the wheel is cyclic.
        index = Math.max(0, Math.min(index, count - 1));
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            invalidateWheel(false);
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, currentItem);
            }
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /** Ends a drag in progress; the scrolling listeners hear that it finished. */
    public void stopScrolling() {
        if (scrolling) {
            scrolling = false;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
    }

    /** Shows the rows again from the adapter; clearCaches also drops the old row views. */
    public void invalidateWheel(boolean clearCaches) {
        if (clearCaches) {
            removeAllViews();
        }
        for (int row = 0; row < 2 * SIDE_ROWS + 1; row++) {
            int index = currentItem - SIDE_ROWS + row;
            View old = row < getChildCount() ? getChildAt(row) : null;
            View item = viewAdapter != null ? viewAdapter.getItem(index, old, this) : new View(getContext());
            // Neighbour rows are only dimmed in this stub. The kankan wheel draws a centre frame
            // and top and bottom shading over its items instead.
            item.setAlpha(index == currentItem ? 1f : 0.4f);
            if (item != old) {
                if (old != null) {
                    removeViewAt(row);
                }
                addView(item, row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                int rowHeight = Math.max(1, getHeight() / (2 * SIDE_ROWS + 1));
                // The wheel moves only in whole rows here, with no smooth scrolling or fling,
                // unlike the kankan wheel, which scrolls smoothly, flings and settles on an item.
                int rows = (int) ((lastY - event.getY()) / rowHeight);
                if (rows != 0) {
                    if (!scrolling) {
                        scrolling = true;
                        for (OnWheelScrollListener listener : scrollingListeners) {
                            listener.onScrollingStarted(this);
                        }
                    }
                    lastY -= rows * rowHeight;
                    setCurrentItem(currentItem + rows);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopScrolling();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
