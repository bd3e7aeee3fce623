/*
 * Shows a searchable, filterable list of persons. createContentView inflates the layout, puts a
 * background image behind the list, and wires the list, text filter and filter preview to this
 * fragment. It also opens the list controller from the uri, restores any saved scroll position,
 * registers with SyncManager, and adds a matchmaking filter view to a side drawer. onDataChanged
 * rebuilds the list from the controller's current result. Typing is debounced: afterTextChanged
 * reschedules applyFilter 500 ms ahead, and applyFilter passes the trimmed text to the
 * controller's alpha filter. The drawer toggle menu is used only when matchmaking filter themes
 * are configured.
 */
package de.teldatix.android.eyeguidecf.exhibitor.details;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.guide2015.adapter.SectionAdapter;
import de.teldatix.android.eyeguidecf.guide2015.entitylist.EntityListFragment;
import de.teldatix.android.eyeguidecf.guide2015.entitylist.ListUtils;
import de.teldatix.android.eyeguidecf.guide2015.listing.ExhibitorSource;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.guide2015.view.FilterPreview;
import de.teldatix.android.eyeguidecf.guide2015.view.IndexableListView;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;
import de.teldatix.android.eyeguidecf.views.BackgroundImageView;
import de.teldatix.android.eyeguidecf.views.MatchmakingFilterView;

public class PersonListFragment extends EntityListFragment {
    /**
     * Found in createContentView and used by onOptionsItemSelected to open and close the filter
     * drawer.
     */
    private DrawerLayout drawerLayout;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {

        View view = inflater.inflate(R.layout.fragment_mm_person_list, container, false);

        final String backgroundName = "listenbackground.png";

        // The name is a constant, so this branch always runs. Adding the view at index 0 makes it
        // draw beneath the container's other children.
        if (!TextUtils.isEmpty(backgroundName)) {
            backgroundView = new BackgroundImageView(getActivity(), backgroundName);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            backgroundView.setLayoutParams(layoutParams);

            RelativeLayout containerView = (RelativeLayout) view.findViewById(R.id.entity_list_container);

            if (containerView != null) {
                containerView.addView(backgroundView, 0);
            }
        }

        RelativeLayout listContainer = (RelativeLayout) view.findViewById(R.id.entity_list_container);
        addEmptyView(inflater, listContainer);

        listView = (IndexableListView) view.findViewById(R.id.fragment_entity_list_listview);
        getListView().setOnItemClickListener(this);

        filterEditText = ViewUtils.findEditTextWithWatcher(view, R.id.fragment_entity_list_text_filter, this);
        getFilterEditText().setOnEditorActionListener(this);

        filterPreview = (FilterPreview) view.findViewById(R.id.fragment_entity_list_filter_preview);
        filterPreview.setFilterPreviewActionHandler(this);

        // A list controller is required; without one the view build fails here.
        listController = openListController(uri);

        if (getListController() == null) {
            throw new Exception("List controller can't be null");
        }

        // The title seeds stateCache only when no earlier value exists.
        if (stateCache == null) {
            stateCache = getListController().getTitle();
        }

        // Makes the next afterTextChanged skip applying the filter and clear this flag, so one
        // text change is consumed without filtering.
        suppressFilter = true;
        pendingFilter = null;
        editMode = false;

        // On recreation the recovery data is restored only if its key was saved. The list position
        // is read as is; without saved state both are cleared.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("recoveryData")) {
                recoveryData = savedInstanceState.getString("recoveryData");
            }
            listPosition = savedInstanceState.getParcelable("listPos");
        } else {
            recoveryData = null;
            listPosition = null;
        }

        SyncManager.getInstance().addListener(this);

        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        FrameLayout layout = (FrameLayout) view.findViewById(R.id.mm_filter);
        MatchmakingFilterView filterView = new MatchmakingFilterView(getContext());
        // The controller must be an ExhibitorSource, since the cast fails for any other type.
        // globalChange decides whether its filter is enabled before the new filter state is
        // applied.
        filterView.setFilterChangedListener((filterState, globalChange) -> {
            ((ExhibitorSource) getListController()).setFilterEnabled(globalChange);
            onFilterSelected(filterState);
        });
        layout.addView(filterView);
        return view;
    }

    @Override
    public void onDataChanged() {

        requestDismiss();
        SectionAdapter adapter = getListController().getCurrentResult();

        // A null or empty result shows the controller's empty message and detaches the adapter.
        if ((adapter == null) || (adapter.isEmpty())) {
            setEmptyText(getListController().getEmptyMessage());
            getListView().setAdapter(null);
            getListView().setEmptyView(getEmptyView());
        } else {
            setEmptyText("");
            getListView().setEmptyView(null);
            getListView().setAdapter(adapter);
            // Fast scrolling is turned on only for lists ListUtils counts as large.
            getListView().setFastScrollEnabled(ListUtils.isLargeList(adapter));

            // A restored position is applied once and then dropped, so later data changes don't
            // jump back to it. Otherwise the controller's position is used only if it is in range;
            // for example, 5 is ignored when the list has 3 rows.
            if (listPosition != null) {
                getListView().onRestoreInstanceState(listPosition);
                listPosition = null;
            } else {
                int p = getListController().getPosition();
                if ((p >= 0) && (p < adapter.getCount())) {
                    getListView().setSelection(p);
                }
            }
        }

        getFilterEditText().setHint(getListController().getHeader());
        refreshViews();

        // A pending action runs once after the data is shown and is then cleared.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }

        refreshMenu();
    }

    @Override
    public int getLayoutId() {
        // A non-empty theme list switches to the filter menu; null or empty falls back to the base
        // menu.
        String[] themes = AppSettings.getMatchMakingFilterThemes();

        if (themes != null && themes.length > 0) {
            return R.menu.menu_mm_filter;
        }

        return super.getLayoutId();
    }

    @Override
    public void onCreateMenu(Menu menu) {
        String[] themes = AppSettings.getMatchMakingFilterThemes();

        // The base menu setup runs only when no themes are configured, i.e. when the base menu is
        // in use.
        if (themes == null || themes.length == 0) {
            super.onCreateMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggles the drawer on the end edge. The method returns false in every case, so the item
        // is reported as not consumed, and super is never called for other items.
        if (item != null && item.getItemId() == R.id.action_toggle_filter) {
            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
            } else {
                drawerLayout.openDrawer(Gravity.END);
            }

        }

        return false;
    }

    /**
     * Created with the fragment, so delayed filter runs go to the looper of the thread that
     * constructed it.
     */
    Handler filterHandler = new Handler();

    // Applies the typed filter once the input has paused
    Runnable applyFilter = new Runnable() {
        @Override
        public void run() {

            EditText filterEditText = getFilterEditText();
            // The text is trimmed first, so " ab " counts as length 2. With a minimum length of 3,
            // "ab" is ignored and "abc" is applied; deleting back to "" while "abc" is set clears
            // the filter.
            String filter = filterEditText.getText().toString().trim();

            // Non-empty filters shorter than the minimum length are ignored. An empty filter is only applied
            // when it clears an alpha filter that is already set.
            if (filter.isEmpty() || filter.length() >= getMinFilterLength()) {
                if (!TextUtils.isEmpty(filter) || !TextUtils.isEmpty(getListController().getAlphaFilter())) {
                    getListController().setAlphaFilter(filter);
                }
            }
        }
    };

    @Override
    public void afterTextChanged(Editable s) {
        // Each text change cancels the pending run and, unless suppressed, schedules a new one.
        // Only text that stays unchanged for 500 ms reaches the controller.
        filterHandler.removeCallbacks(applyFilter);

        if (!suppressFilter) {
            filterHandler.postDelayed(applyFilter, 500);
        } else {
            suppressFilter = false;
        }
    }
}
