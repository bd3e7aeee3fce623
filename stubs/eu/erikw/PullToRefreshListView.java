// Stand-in for eu.erikw's PullToRefreshListView (not served by any registry): a ListView with a
// header that appears when the list, scrolled to its top, is pulled down. It shows the "pull"
// text, the "release" text once pulled far enough, and the "refreshing" text after release, when
// it calls onRefresh. onRefreshComplete hides the header again. Item clicks reach the listener
// with positions counted below the header, as its callers index their entries.
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private enum State { IDLE, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING }

    private final TextView header;
    private final int releaseDistance;
    private String textPullToRefresh = "";
    private String textReleaseToRefresh = "";
    private String textRefreshing = "";
    private OnRefreshListener onRefreshListener;
    private State state = State.IDLE;
    /** Where the current pull began, or NaN when no pull is under way. */
    private float pullStartY = Float.NaN;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        releaseDistance = (int) (60 * context.getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setHeight(0);
        addHeaderView(header, null, false);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
            }
        });
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void setTextPullToRefresh(String text) {
        textPullToRefresh = text;
        showState();
    }

    public void setTextReleaseToRefresh(String text) {
        textReleaseToRefresh = text;
        showState();
    }

    public void setTextRefreshing(String text) {
        textRefreshing = text;
        showState();
    }

    /** Ends a refresh: the header goes away and the list can be pulled again. */
    public void onRefreshComplete() {
        setState(State.IDLE, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pullStartY = isAtTop() && state == State.IDLE ? event.getY() : Float.NaN;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Float.isNaN(pullStartY) && isAtTop() && state == State.IDLE) {
                    pullStartY = event.getY();
                }
                if (!Float.isNaN(pullStartY)) {
                    int pulled = (int) ((event.getY() - pullStartY) / 2);
                    if (pulled > 0) {
                        setState(pulled >= releaseDistance ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH, pulled);
                        return true;
                    }
                    setState(State.IDLE, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pullStartY = Float.NaN;
                if (state == State.RELEASE_TO_REFRESH) {
                    setState(State.REFRESHING, releaseDistance);
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh();
                    }
                    return true;
                }
                if (state == State.PULL_TO_REFRESH) {
                    setState(State.IDLE, 0);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
    }

    /** The header's height follows the pull; it is 0 while idle. */
    private void setState(State newState, int height) {
        state = newState;
        header.setHeight(height);
        showState();
    }

    private void showState() {
        switch (state) {
            case PULL_TO_REFRESH:
                header.setText(textPullToRefresh);
                break;
            case RELEASE_TO_REFRESH:
                header.setText(textReleaseToRefresh);
                break;
            case REFRESHING:
                header.setText(textRefreshing);
                break;
            default:
                header.setText("");
                break;
        }
    }
}
