/*
 * Base for screens that show talks in a CalendarView. It inflates the layout a subclass names,
 * finds the calendar view in it, registers itself for talk clicks and then lets the subclass set
 * up its own views. Preloading asks the subclass for an adapter. loadData hands that adapter to
 * the view together with whatever state takeSavedState returns, so calendarView must already be
 * set by createContentView before loadData runs.
 */
package de.teldatix.android.eyeguidecf.guide2015.calendar;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.fragment.BaseFragment;
import de.teldatix.android.eyeguidecf.guide2015.view.CalendarView;

public abstract class CalendarFragment extends BaseFragment implements
        CalendarView.OnTalkEntryClickedListener {
    /**
     * Group colours are picked by index modulo the length, so with seven entries the group at
     * index 7 gets red again.
     */
    protected static final int[] COLORS = new int[] { Color.RED,
            Color.BLUE, Color.argb(255, 0, 255, 255), Color.argb(255, 255, 0, 255),
            Color.argb(255, 153, 102, 51), Color.GRAY, Color.argb(255, 128, 0, 128) };

    private CalendarView calendarView;
    private Toast toast = null;
    private CalendarView.CalendarAdapter adapter;

    @Override
    protected View createContentView(final LayoutInflater layoutInflater,
                              final ViewGroup viewGroup, Bundle savedInstanceState) {
        final View result = layoutInflater.inflate(getContentLayoutId(), viewGroup,
                false);
        calendarView = (CalendarView) result
                .findViewById(R.id.static_ui_element_calendar_view);
        calendarView.setOnTalkEntryClickedListener(this);
        // Runs after the click listener is set, so subclasses can already use getCalendarView
        // here.
        initViews(result, savedInstanceState);

        return result;
    }

    protected CalendarView getCalendarView() {
        return calendarView;
    }

    protected abstract void initViews(final View rootView, Bundle savedState);

    @Override
    protected boolean shouldPreload() {
        return true;
    }

    @Override
    protected void doPreload() {
        adapter = createAdapter();
    }

    protected abstract CalendarView.CalendarAdapter createAdapter();

    @Override
    protected void loadData() {
        // A null adapter leaves the view untouched; a subclass can return null from createAdapter
        // and set adapters on the view by other means.
        if (adapter != null) {
            calendarView.setAdapter(adapter, takeSavedState());
        }
    }


    protected abstract Bundle takeSavedState();

    @Override
    public void onCreateMenu(Menu menu) {
    }

    protected abstract int getContentLayoutId();

    @Override
    protected boolean shouldShowProgress() {
        return true;
    }

    @Override
    public boolean isSplashEnabled() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return 0;
    }


    @Override
    public void showMessage(String message) {
        // Cancelling the previous toast keeps quick messages from queueing up, so only the newest
        // one stays on screen.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        toast.show();
    }
}
