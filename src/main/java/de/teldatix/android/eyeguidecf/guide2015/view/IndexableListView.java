/*
 * Extends ListView with a section index overlay for fast scrolling and with a selection mode in
 * which rows of an EditModeAdapter can be dragged to reorder them. A drag starts when the adapter
 * reports a touch through onItemTouch(), which copies the row into a floating image.
 * onTouchEvent() then moves that image, and animateToNeighbour() asks the adapter to swap the
 * dragged row with the row above or below once the image passes it; the moved row is animated on
 * the next pre-draw. Dragging the image to the top or bottom edge scrolls the list one step at a
 * time. The scroll listener checks the neighbours again as rows scroll and finishes any drag left
 * pending. Selection mode switches the overlay off and restores it afterwards.
 */
package de.teldatix.android.eyeguidecf.guide2015.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import de.teldatix.android.eyeguidecf.guide2015.adapter.EditModeAdapter;
import de.teldatix.android.eyeguidecf.guide2015.adapter.ItemTouchListener;

public class IndexableListView extends ListView implements ItemTouchListener {
    /**
     * isFastScrollEnabled() and setFastScrollEnabled() work only on this flag and the overlay and
     * never call the ListView versions; wasFastScrollEnabled keeps the setting across selection
     * mode.
     */
    private boolean fastScrollEnabled = false;
    private boolean wasFastScrollEnabled = false;
    private SectionIndexOverlay fastScroller = null;
    private GestureDetector gestureDetector = null;
    /**
     * setAdapter() sets this to false for a SectionIndexer with fewer than two sections, and
     * draw() then leaves the overlay out.
     */
    private boolean hasSections = true;
    private boolean drawFastScroller = true;

    /**
     * Last known size, kept so that an overlay created later can be sized at once.
     */
    private int viewHeight = -1;
    private int viewWidth = -1;

    private final int dragThresholdDp = 15;
    private final int animationDuration = 150;
    private final int strokeWidth = 15;
    /**
     * originalBounds is the row's frame when the drag began; dragBounds is where the floating
     * image is drawn now.
     */
    private BitmapDrawable dragImage;
    private Rect originalBounds;
    private Rect dragBounds;
    private int currentY = -1;
    private int touchStartY = -1;
    private int touchStartX = -1;
    /**
     * Sum of the finger distances handed over by swap animations; it is reset at each new drag and
     * added to the current distance when the image is placed.
     */
    private int scrollOffset = 0;
    /**
     * Section of the row where the drag began, or -1 when the adapter has no sections, which turns
     * off the same-section rule.
     */
    private int draggedSection = -1;
    private boolean dragging = false;
    private boolean needsScroll = false;
    private int scrollStep = 0;
    private final int noPosition = -1;
    /**
     * Adapter ids of the rows on either side of the dragged row; noId (-1) marks no row.
     */
    private long previousItemId = -1;
    private long draggedItemId = -1;
    private long nextItemId = -1;
    private final int noId = -1;
    private int activePointerId = -1;
    /**
     * Set when a drag ends while the list is still scrolling; the scroll listener finishes the
     * drag once scrolling stops.
     */
    private boolean pendingStop = false;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * True while the image sits over a place where it may not be dropped; dispatchDraw() tints it
     * red.
     */
    private boolean outOfBounds = false;

    boolean selectionMode = false;

    PreDrawAnimation preDrawAnimation = null;

    /**
     * Keeps the previous first position and row count, so that a running drag can react when rows
     * scroll under the finger, and finishes deferred work once scrolling stops.
     */
    private final OnScrollListener scrollListener = new OnScrollListener() {
        private int firstVisible;
        private int visibleCount;
        private int scrollState;

        private int lastFirst = -1;
        private int lastCount = -1;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            this.firstVisible = firstVisibleItem;
            this.visibleCount = visibleItemCount;

            // On the first callback the last values are seeded with the current ones, so that
            // callback sees no change.
            lastFirst = lastFirst == -1 ? firstVisible : lastFirst;
            lastCount = lastCount == -1 ? visibleCount : lastCount;

            onFirstItemChanged();
            onRangeChanged();

            lastFirst = firstVisible;
            lastCount = visibleCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            this.scrollState = scrollState;
            IndexableListView.this.scrollState = scrollState;
            // onScrollIdle() reads the listener's own copy of the state, set just above.
            onScrollIdle();

        }

        private void onScrollIdle() {
            if (visibleCount > 0 && scrollState == SCROLL_STATE_IDLE) {
                // At idle, an edge scroll that is still needed takes another step; otherwise a
                // drag that ended during the scroll is finished.
                if (dragging && needsScroll) {
                    checkEdgeScroll();
                } else if (pendingStop) {
                    endDrag();
                }
            }
        }

        public void onFirstItemChanged() {
            if (firstVisible != lastFirst) {
                if (dragging && draggedItemId != noId) {
                    updateNeighbours(draggedItemId);
                    animateToNeighbour();
                }
            }
        }

        public void onRangeChanged() {
            // Compares where the visible range ends. For example, first 4 with 6 rows ends at 10;
            // scrolling to first 5 with 6 rows gives 11, so the neighbours are checked again.
            if (firstVisible + visibleCount != lastFirst + lastCount) {
                if (dragging && draggedItemId != noId) {
                    updateNeighbours(draggedItemId);
                    animateToNeighbour();
                }
            }
        }
    };

    public IndexableListView(Context context) {
        super(context);
        init(context);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        setOnScrollListener(scrollListener);
        // The step grows with density, and the int cast truncates: density 2.0 gives 15 *
        // 2.0 = 30 px, density 3.0 gives 45 px, density 0.75 gives 11 px.
        this.scrollStep = (int) (dragThresholdDp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Copies the row into a drawable placed exactly over it and records that frame as
     * originalBounds; the view must be a child that is laid out and on screen.
     */
    private BitmapDrawable createDragImage(View view) {
        // Get bounds of view
        int w = view.getWidth();
        int h = view.getHeight();
        int top = view.getTop();
        int left = view.getLeft();

        Bitmap b = createBorderedBitmap(view);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), b);

        originalBounds = new Rect(left, top, left + w, top + h);
        dragBounds = new Rect(originalBounds);

        drawable.setBounds(dragBounds);
        return drawable;
    }

    /**
     * Paints onto the snapshot bitmap itself: a half-transparent white fill, then a grey frame
     * strokeWidth pixels wide. Because the stroke is centred on the bitmap edge, half of it falls
     * outside.
     */
    private Bitmap createBorderedBitmap(View view) {
        Bitmap snapshot = snapshotView(view);
        Canvas canvas = new Canvas(snapshot);

        Rect outline = new Rect(0, 0, snapshot.getWidth(), snapshot.getHeight());
        Paint border = new Paint();
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(strokeWidth);
        border.setColor(Color.argb(128, 128, 128, 128));

        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.argb(128, 255, 255, 255));

        canvas.drawRect(outline, fillPaint);
        canvas.drawBitmap(snapshot, 0, 0, null);
        canvas.drawRect(outline, border);

        return snapshot;
    }

    private Bitmap snapshotView(View view) {
        Bitmap snapshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(snapshot);
        view.draw(c);

        return snapshot;
    }

    /**
     * Finds the ids on either side by adapter position; the dragged row must be on screen for its
     * position to be found.
     */
    private void updateNeighbours(long draggedItemId) {
        int position = getPositionForId(draggedItemId);
        Adapter adapter = getAdapter();
        previousItemId = adapter.getItemId(position - 1);
        nextItemId = adapter.getItemId(position + 1);
    }

    /**
     * Searches only the children on screen, mapping child i to adapter position first + i; it
     * returns null once the item has scrolled out of view.
     */
    public View findViewForItemId(long itemId) {
        final int first = this.getFirstVisiblePosition();
        Adapter adapter = getAdapter();

        for (int i = 0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            if (adapter.getItemId(first + i) == itemId) {
                return v;
            }
        }

        return null;
    }

    public int getPositionForId(long itemId) {
        View v = findViewForItemId(itemId);
        if (v == null) {
            return noPosition;
        } else {
            return getPositionForView(v);
        }
    }

    /**
     * Paints an opaque white block over the dragged row's own slot, so only the floating image
     * shows that row. The image is then drawn above all children and tinted red when out of
     * bounds.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragImage != null) {
            if (dragging) {
                View view = findViewForItemId(draggedItemId);
                Paint fillPaint = new Paint();
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(Color.argb(255, 255, 255, 255));
                if (view != null) {
                    RectF dragged = new RectF(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    canvas.drawRect(dragged, fillPaint);
                }
            }

            dragImage.draw(canvas);

            if (outOfBounds) {
                Rect outline = dragImage.getBounds();
                Paint fillPaint = new Paint();
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(Color.argb(128, 255, 0, 0));
                canvas.drawRect(outline, fillPaint);
            }
        }
    }

    private void animateToNeighbour() {
        // draggedTop is the image's current top. For example, original top 200, scrollOffset 0 and
        // a finger moved 70 px down give 270; if the next row starts at 260, that row is chosen.
        final int totalOffset = currentY - touchStartY;
        final int draggedTop = originalBounds.top + (scrollOffset + totalOffset);
        View target;

        target = findViewForItemId(nextItemId);
        // The next row is tried first, when the image top has gone below that row's top. Only if
        // it is not chosen is the previous row tried, when the image top is above that row's top.
        boolean swapWithNext = target != null && draggedTop > target.getTop();
        final View dragged = findViewForItemId(draggedItemId);
        boolean swapWithPrevious = false;
        if (!swapWithNext) {
            target = findViewForItemId(previousItemId);
            swapWithPrevious = target != null && draggedTop < target.getTop();
        }

        if (swapWithNext || swapWithPrevious) {
            final long newInvisibleItemId = swapWithNext ? nextItemId : previousItemId;
            if (!swapWithNext) {
                target = findViewForItemId(previousItemId);
            }

            // Both indices are adapter positions returned by getPositionForView().
            int newInvisibleChildIndex = getPositionForView(dragged);
            if (target == null) {
                updateNeighbours(draggedItemId);
                return;
            }

            int visibleChildIndex = getPositionForView(target);

            // A target is rejected when it lies in a different section from where the drag began
            // (only if sections are known), or when the adapter's swapItems() refuses the move;
            // otherwise swapItems() has swapped the two rows.
            outOfBounds = (draggedSection >= 0
                    && draggedSection != ((SectionIndexer) getAdapter()).getSectionForPosition(visibleChildIndex))
                    || !canDropBetween(newInvisibleChildIndex, visibleChildIndex);

            if (outOfBounds) {
                return;
            } else {
                outOfBounds = false;
            }

            // The finger position at the swap becomes the new start point. The distance covered so
            // far goes to the animation, which adds it to scrollOffset so the image does not jump.
            touchStartY = currentY;
            final int newY = target.getTop();
            updateNeighbours(draggedItemId);
            final ViewTreeObserver observer = getViewTreeObserver();
            // The moved row is animated on the next pre-draw, after the list has laid out the
            // swapped rows; newY is that row's old top, where the slide begins.
            preDrawAnimation = new PreDrawAnimation(observer, newInvisibleItemId, totalOffset, newY);
            observer.addOnPreDrawListener(preDrawAnimation);
        }
    }

    private boolean canDropBetween(int start, int end) {
        return ((EditModeAdapter) getAdapter()).swapItems(start, end);
    }

    /**
     * A pending swap animation runs first. If the list is still scrolling, the drag flags are
     * cleared but pendingStop is set and the ids and image are kept, so the scroll listener calls
     * this again at idle to finish. With no drag and no pending stop, cancelDrag() does the reset.
     */
    private void endDrag() {
        View view = findViewForItemId(draggedItemId);
        if (dragging || pendingStop) {
            if (preDrawAnimation != null) {
                preDrawAnimation.runAnimation();
            }

            dragging = false;
            pendingStop = false;
            needsScroll = false;
            activePointerId = noId;

            if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                pendingStop = true;
                return;
            }

            previousItemId = noId;
            draggedItemId = noId;
            nextItemId = noId;
            dragImage = null;

            setEnabled(true);
            invalidate();
        } else {
            cancelDrag();
        }
    }

    /**
     * Unlike endDrag(), this clears the ids and image only when dragging was set, and it never
     * waits for scrolling to stop.
     */
    private void cancelDrag() {
        if (preDrawAnimation != null) {
            preDrawAnimation.runAnimation();
        }

        View view = findViewForItemId(draggedItemId);
        if (dragging) {
            previousItemId = noId;
            draggedItemId = noId;
            nextItemId = noId;
            dragImage = null;
            invalidate();
        }

        dragging = false;
        needsScroll = false;
        activePointerId = noId;
    }

    /**
     * A one-shot listener that removes itself before animating; endDrag() and cancelDrag() may run
     * it early so a pending swap still updates scrollOffset.
     */
    private final class PreDrawAnimation implements ViewTreeObserver.OnPreDrawListener {
        final ViewTreeObserver observer;
        final int top;
        final long itemId;
        final int offset;

        public PreDrawAnimation(ViewTreeObserver observer, long itemId, int totalOffset, int newY) {
            this.observer = observer;
            this.top = newY;
            this.itemId = itemId;
            this.offset = totalOffset;
        }

        public void runAnimation() {
            observer.removeOnPreDrawListener(this);
            View view = findViewForItemId(draggedItemId);
            View target = findViewForItemId(itemId);
            // Folds the finger distance covered before the swap into scrollOffset, matching the
            // reset of touchStartY to the swap point.
            scrollOffset += offset;
            int top = target.getTop();
            // topDif is the old top minus the new top. For example, a row moved from 300 up to 240
            // starts shifted by 60 and slides back to 0 over 150 ms; below API 14 it simply jumps.
            int topDif = this.top - top;
            if (Build.VERSION.SDK_INT >= 14) {
                target.setTranslationY(topDif);
                ObjectAnimator animator = ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, 0);
                animator.setDuration(animationDuration);
                animator.start();
            }

            preDrawAnimation = null;
        }

        @Override
        public boolean onPreDraw() {
            runAnimation();
            // Returning true lets the pending draw go ahead.
            return true;
        }
    }

    private void checkEdgeScroll() {
        needsScroll = scrollIfAtEdge(dragBounds);
    }

    /**
     * Posts one scroll of scrollStep pixels. It scrolls up when the bounds touch or pass the top
     * and the list is not at its start. It scrolls down when they reach the bottom and more
     * content remains, e.g. height 800 with top 760 and height 60 gives 820. It returns whether a
     * scroll was posted, so the idle handler can repeat it.
     */
    public boolean scrollIfAtEdge(Rect bounds) {
        int scrollY = computeVerticalScrollOffset();
        int height = getHeight();
        int extent = computeVerticalScrollExtent();
        int range = computeVerticalScrollRange();

        int top = bounds.top;
        int heightBounds = bounds.height();
        if (top <= 0 && scrollY > 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollBy(-scrollStep, 0);
                }
            });
            return true;
        } else if (top + heightBounds >= height
                && scrollY + extent
                < range) {
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollBy(scrollStep, 0);
                }
            });
            return true;
        }

        return false;
    }

    @Override
    public boolean isFastScrollEnabled() {
        return fastScrollEnabled;
    }

    @Override
    public void setFastScrollEnabled(boolean fastScrollEnabled) {
        this.fastScrollEnabled = fastScrollEnabled;

        if (fastScrollEnabled) {
            fastScroller = new SectionIndexOverlay(getContext(), this);
            if (viewHeight > 0 && viewWidth > 0) {
                fastScroller.setSize(viewWidth, viewHeight, 0, 0);
            }
        } else if (fastScroller != null) {
            fastScroller.hide();
            fastScroller = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The overlay is drawn last, above the list and any drag image.
        super.draw(canvas);

        if (fastScroller != null) {
            if (hasSections && drawFastScroller) {
                fastScroller.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In selection mode touches drive the drag. A DOWN event that arrives while already
        // dragging is consumed.
        if (selectionMode) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchStartX = (int) event.getX();
                    touchStartY = (int) event.getY();
                    activePointerId = event.getPointerId(0);
                    if (dragging) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (activePointerId == noId) {
                        break;
                    }

                    int pointerIndex = event.findPointerIndex(activePointerId);
                    currentY = (int) event.getY(pointerIndex);
                    int distance = currentY - touchStartY;

                    if (dragging) {
                        // Places the image relative to the touch start. For example, original top
                        // 200, scrollOffset 50 and a finger 30 px down put the image top at 280.
                        dragBounds.offsetTo(originalBounds.left, originalBounds.top + distance + scrollOffset);
                        dragImage.setBounds(dragBounds);
                        invalidate();
                        animateToNeighbour();
                        // Cleared so that edge scrolling is decided again from the new position.
                        needsScroll = false;
                        checkEdgeScroll();

                        // MOVE events during a drag return false without going to ListView, so the
                        // list does not scroll or select under the finger.
                        return false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        endDrag();
                        return true;
                    } else {
                        endDrag();
                        break;
                    }
                case MotionEvent.ACTION_POINTER_UP:
                    // Only lifting the pointer that started the drag ends it; other fingers are
                    // ignored.
                    int pointerIdx = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    int pointerId = event.getPointerId(pointerIdx);
                    if (pointerId == activePointerId) {
                        if (dragging) {
                            endDrag();
                            return true;
                        } else {
                            endDrag();
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        endDrag();
                        return true;
                    } else {
                        cancelDrag();
                        break;
                    }
            }
        } else {
            // Outside selection mode the overlay gets the first chance at a touch; the gesture
            // detector is built on first use and shows the overlay after a fling.
            if (fastScroller != null) {
                if (fastScroller.onTouchEvent(event)) {
                    return true;
                }
            }

            if (gestureDetector == null) {
                gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        if (fastScroller != null && drawFastScroller) {
                            fastScroller.show();
                        }
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }

                });
            }

            gestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if (fastScroller != null) {
            // Touches that land on the overlay while its state is non-zero are taken from the
            // children.
            boolean intercepted = fastScroller.getState() != 0 && fastScroller.contains(event.getX(), event.getY());
            if (intercepted) {
                return true;
            }
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);

        if (fastScroller != null) {
            fastScroller.setAdapter(adapter);
        }

        // Only a SectionIndexer adapter updates hasSections; any other adapter keeps the earlier
        // value.
        if (adapter instanceof SectionIndexer) {
            Object[] sections = ((SectionIndexer) adapter).getSections();
            hasSections = sections != null && sections.length > 1;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        if (fastScroller != null) {
            fastScroller.setSize(w, h, oldw, oldh);
        }
    }

    /**
     * Returns false and changes nothing unless the adapter is an EditModeAdapter. Otherwise it
     * hides the overlay for the duration of selection mode and hands this view to the adapter's
     * startEditMode().
     */
    public boolean beginSelection() {
        if (getAdapter() == null || !(getAdapter() instanceof EditModeAdapter)) {
            return false;
        }

        selectionMode = true;
        wasFastScrollEnabled = isFastScrollEnabled();
        setFastScrollEnabled(false);
        ((EditModeAdapter) getAdapter()).startEditMode(this);
        return true;
    }

    public void endSelection() {
        if (getAdapter() == null || !(getAdapter() instanceof EditModeAdapter)) {
            return;
        }

        selectionMode = false;
        ((EditModeAdapter) getAdapter()).stopEditMode();
        // Brings back whatever fast scroll setting was in place before beginSelection().
        setFastScrollEnabled(wasFastScrollEnabled);
    }

    /**
     * Starts a drag from a touch the adapter reports. Raw screen coordinates become list
     * coordinates, e.g. a list at screen y 100 and a raw y of 350 give 250. The row under the
     * touch is then found and copied, and its section and neighbours are recorded; that row must
     * be on screen.
     */
    @Override
    public void onItemTouch(View view, MotionEvent event) {
        scrollOffset = 0;
        int[] location = new int[2];
        getLocationOnScreen(location);
        touchStartX = (int) event.getRawX() - location[0];
        touchStartY = (int) event.getRawY() - location[1];
        activePointerId = event.getPointerId(0);
        int position = pointToPosition(touchStartX, touchStartY);

        int firstVisible = getFirstVisiblePosition();
        int draggedTouchChildIndex = position - firstVisible;
        if (getAdapter() instanceof SectionIndexer) {
            draggedSection = ((SectionIndexer) getAdapter()).getSectionForPosition(position);
        } else {
            draggedSection = -1;
        }
        View child = getChildAt(draggedTouchChildIndex);
        draggedItemId = getAdapter().getItemId(position);
        dragImage = createDragImage(child);
        outOfBounds = false;
        dragging = true;
        updateNeighbours(draggedItemId);
    }
}
