/*
 * Shows a list of entities from a controller built for this screen's uri, and keeps the list view,
 * the text filter field, the filter preview and the theme filter dialog in step with it. User
 * input (typing, picking or resetting a filter, the sort and edit menu items) calls into the
 * controller. The controller later answers through onModeChanged, onDataChanged or onError, and
 * onDataChanged installs its current adapter, restores the scroll position and runs any deferred
 * action. A few fields coordinate this: suppressFilter makes the text watcher skip one
 * programmatic change, pendingFilter feeds a reset filter to the dialog, and recoveryData carries
 * saved controller state into onResume until the next data or error callback. createContentView
 * must run before anything else, because it creates the views and the controller that the other
 * methods use without null checks.
 */
package de.teldatix.android.eyeguidecf.guide2015.entitylist;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.data.model.ItemKey;
import de.teldatix.android.eyeguidecf.fragment.BaseFragment;
import de.teldatix.android.eyeguidecf.guide2015.adapter.EditModeAdapter;
import de.teldatix.android.eyeguidecf.guide2015.adapter.SectionAdapter;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.resources.ExternalResource;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.filter.ThemeFilterDialog;
import de.teldatix.android.eyeguidecf.guide2015.listing.BaseCategoryPage;
import de.teldatix.android.eyeguidecf.guide2015.listing.ControllerFactory;
import de.teldatix.android.eyeguidecf.guide2015.listing.ControllerListener;
import de.teldatix.android.eyeguidecf.guide2015.listing.GuideController;
import de.teldatix.android.eyeguidecf.guide2015.manager.DownloadDatabase;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncCallback;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.guide2015.view.FilterPreview;
import de.teldatix.android.eyeguidecf.guide2015.view.IndexableListView;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;
import de.teldatix.android.eyeguidecf.util.IntentFactory;
import de.teldatix.android.eyeguidecf.util.Permissions;
import de.teldatix.android.eyeguidecf.views.BackgroundImageView;

import java.io.File;

/**
 * List screen that hosts one GuideController and wires it to the list view, the alpha filter
 * field, the filter preview, the theme dialog and sync events. The controller is created in
 * createContentView and most methods assume it is non-null from then on.
 */
public class EntityListFragment extends BaseFragment implements TextWatcher, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, SyncCallback, ThemeFilterDialog.ThemeSelectionListener, ControllerListener, FilterPreview.FilterActionHandler {

    /**
     * Controller state string from saveState or the saved bundle. If it is non-empty at onResume,
     * restoreState is used instead of load, and the next onDataChanged copies the restored alpha
     * filter into the text field and then clears it.
     */
    protected String recoveryData;
    /**
     * Filter handed over by onFilterReset. The theme dialog is built from it instead of the
     * controller's data until onFilterSelected sets it back to null.
     */
    protected FilterState pendingFilter;
    protected BackgroundImageView backgroundView;
    /**
     * Work deferred until the next onDataChanged, where it runs once and is then cleared. It is
     * used to enter edit mode after the alpha filter has been cleared.
     */
    protected Runnable pendingAction = null;
    protected boolean editMode = false;
    /**
     * When true, the next afterTextChanged only resets it to false and does not pass the text to
     * the controller. It is set just before each programmatic setText and while the fragment is
     * paused.
     */
    protected boolean suppressFilter;
    protected IndexableListView listView;
    protected GuideController listController;
    protected EditText filterEditText;
    protected FilterPreview filterPreview;
    /**
     * Saved scroll state of the list. onDataChanged applies it once, on the first non-empty
     * result, and then nulls it, so later loads use the controller's position instead.
     */
    protected Parcelable listPosition;
    private TextView emptyView;

    /**
     * External resource waiting for the storage permission result; onPermissionGranted consumes it
     * and clears it.
     */
    private ExternalResource pendingDownloadItem;

    /**
     * With exactly one sort mode, the sort item is hidden and the edit item shows only when that
     * mode is MANUAL, titled by the current edit state. With several modes, the edit item is
     * hidden and the sort item is labelled with the mode that cycling would pick next, or hidden
     * when that mode has no label. For example, modes {HALL_AND_BOOTH, COUNTRY} with COUNTRY next
     * gives a visible sort item titled sort_country. The controller then adjusts the menu itself
     * through prepareMenu.
     */
    @Override
    public void onCreateMenu(Menu menu) {
        MenuItem sortMenuItem = menu.findItem(R.id.fragment_entity_list_sort_menu);
        MenuItem editMenuItem = menu.findItem(R.id.fragment_entity_list_edit_menu);
        if (getListController() != null) {
            SortOrder[] modes = getListController().getSortModes();
            if (modes != null && modes.length > 0) {
                if (modes.length == 1) {
                    sortMenuItem.setVisible(false);
                    editMenuItem.setVisible(modes[0] == SortOrder.MANUAL);
                    editMenuItem.setTitle(editMode ? R.string.fav_menu_edit_stop
                            : R.string.fav_menu_edit_begin);
                } else {
                    editMenuItem.setVisible(false);
                    int sortLabelResId = getSortLabelResId(getListController().getNextSortMode());
                    if (sortLabelResId > 0) {
                        sortMenuItem.setVisible(true);
                        sortMenuItem.setTitle(sortLabelResId);
                    } else {
                        sortMenuItem.setVisible(false);
                    }
                }
            } else {
                sortMenuItem.setVisible(false);
                editMenuItem.setVisible(false);
            }
            getListController().prepareMenu(menu);
        }
    }

    /**
     * Asks the factory for a controller for the uri, with this fragment as its listener. If the
     * fragment is not resumed yet, the new controller is paused straight away, which leaves it to
     * onResume to call load or restoreState.
     */
    protected GuideController openListController(Uri detailUri) throws Exception {
        GuideController ret = ControllerFactory.getInstance().create(detailUri, this);
        if (!isResumed()) {
            ret.onPause();
        }
        return ret;
    }

    /**
     * Inflates the empty-list layout hidden and stretched over the parent, and keeps only its text
     * view. The list view shows it through setEmptyView when a result is empty or a load fails.
     */
    protected void addEmptyView(LayoutInflater inflater, RelativeLayout parent) {
        View emptyView = inflater.inflate(R.layout.view_empty_list, null);
        emptyView.setVisibility(View.GONE);
        this.emptyView = ViewUtils.findTextView(emptyView, R.id.view_entity_list_empty);
        parent.addView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Depends on addEmptyView having run first, because otherwise emptyView is still null.
     */
    protected void setEmptyText(String text) {
        emptyView.setText(text);
    }

    /**
     * The views are looked up first and the controller is created afterwards. If the factory
     * yields no controller, this throws, because the lifecycle methods later call the controller
     * without null checks.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) throws Exception {
        View ret = inflater.inflate(R.layout.fragment_entity_list, container, false);

        String bgImage = "listenbackground.png";
        if (!TextUtils.isEmpty(bgImage)) {
            backgroundView = new BackgroundImageView(getActivity(), bgImage);
            RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            backgroundView.setLayoutParams(relLayoutParams);
            RelativeLayout listContainer = (RelativeLayout) ret.findViewById(R.id.entity_list_container);
            if (listContainer != null) {
                // Index 0 draws the background before the container's other children, so it sits
                // behind the list.
                listContainer.addView(backgroundView, 0);
            }
        }

        addEmptyView(inflater, (RelativeLayout) ret);

        listView = (IndexableListView) ret
                .findViewById(R.id.fragment_entity_list_listview);
        getListView().setOnItemClickListener(this);
        filterEditText = ViewUtils.findEditTextWithWatcher(ret, R.id.fragment_entity_list_text_filter,
                this);
        getFilterEditText().setOnEditorActionListener(this);

        filterPreview = (FilterPreview) ret.findViewById(R.id.fragment_entity_list_filter_preview);
        filterPreview.setFilterPreviewActionHandler(this);

        listController = openListController(uri);
        if (getListController() == null) {
            throw new Exception("List controller can't be null");
        }
        // stateCache takes the controller's title only when the base class has not set it already.
        if (stateCache == null) {
            stateCache = getListController().getTitle();
        }
        // Starts suppressed so that a text change before onResume is not sent to the controller;
        // onResume clears the flag.
        suppressFilter = true;
        pendingFilter = null;
        editMode = false;

        // On a restore, the controller state and the scroll position come back from the bundle. A
        // fresh start sets both to null.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("recoveryData")) {
                recoveryData = savedInstanceState.getString("recoveryData");
            }
            listPosition = savedInstanceState.getParcelable("listPos");
        } else {
            recoveryData = null;
            listPosition = null;
        }

        // Registers for sync callbacks; onDestroy removes the listener again.
        SyncManager.getInstance().addListener(this);
        return ret;
    }

    @Override
    public void onFilterAdd(FilterState currentFilter) {
        // 25 is the id that onCreateDialog and onPrepareDialog handle by building the theme filter
        // dialog.
        showScreen(25);
    }

    @Override
    public void onFilterReset(FilterState filter) {
        // Keeps the reset filter for the dialog and clears the controller's data. The preview is
        // left as it is, and onDataChanged keeps it visible while the reload runs.
        this.pendingFilter = filter;
        getListController().setData(null);
    }

    @Override
    public void onFilterSelected(FilterState filter) {
        // The dialog closes, then the preview and the controller take the new filter.
        // suppressFilter is set right before the field is emptied, so clearing the text is not
        // sent as a new alpha filter.
        this.pendingFilter = null;
        requestDismiss();
        filterPreview.setFilter(filter);
        getListController().setData(filter);
        suppressFilter = true;
        getFilterEditText().setText("");
    }

    @Override
    public void onResume() {
        super.onResume();
        suppressFilter = false;

        // Saved state takes priority over a plain load.
        if (!TextUtils.isEmpty(recoveryData)) {
            getListController().restoreState(recoveryData);
        } else {
            getListController().load();
        }
    }

    @Override
    public Dialog onCreateDialog(int what) {
        // The dialog starts from the pending reset filter if there is one, otherwise from the
        // controller's current data.
        if (what == 25) {
            dismissDialogs();
            return new ThemeFilterDialog(getActivity(), getListController().getTargetClass(), this, (pendingFilter != null ? pendingFilter : getListController().getData()));
        }
        return super.onCreateDialog(what);
    }

    @Override
    public void onPrepareDialog(int what, Dialog d) {
        // A reused dialog is initialised the same way as in onCreateDialog. On a category page it
        // also gets the category as its source filter. Other ids go to the base class.
        dismissDialogs();
        if (what == 25 && d instanceof ThemeFilterDialog) {
            ThemeFilterDialog dialog = (ThemeFilterDialog) d;
            dialog.init(getListController().getTargetClass(), this, (pendingFilter != null ? pendingFilter : getListController().getData()));
            if (getListController() instanceof BaseCategoryPage) {
                dialog.setSourceFilter(((BaseCategoryPage) getListController()).getCategory());
            }
        } else {
            super.onPrepareDialog(what, d);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-empty controller state is saved, and recoveryData is updated to match. The
        // list scroll state is saved every time.
        String state = getListController().saveState();
        if (!TextUtils.isEmpty(state)) {
            recoveryData = state;
            outState.putString("recoveryData", state);
        }
        listPosition = getListView().onSaveInstanceState();
        outState.putParcelable("listPos", listPosition);
    }

    @Override
    public void onPause() {
        // From here on, text changes do not reach the controller, and any running controller task
        // is cancelled.
        suppressFilter = true;
        getListController().cancelTask();
        dismissDialogs();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Leaves edit mode before unregistering from SyncManager.
        exitEditMode();
        SyncManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            if (item.getItemId() == R.id.fragment_entity_list_sort_menu) {
                // The list drops its adapter and empty view before the sort mode cycles, so the
                // old order stays hidden until onDataChanged installs the new result.
                getListView().setEmptyView(null);
                getListView().setAdapter(null);
                getListController().cycleSortMode();
                return true;
            } else if (item.getItemId() == R.id.fragment_entity_list_edit_menu) {
                dismissDialogs();
                if (!editMode) {
                    if (getListController() != null) {
                        if (!TextUtils.isEmpty(getListController().getAlphaFilter())) {
                            // With an alpha filter active, the filter is cleared first and
                            // enterEditMode waits for the reload in onDataChanged. Without a
                            // filter, edit mode starts at once. This branch falls through to
                            // return false.
                            pendingAction = new Runnable() {
                                @Override
                                public void run() {
                                    enterEditMode();
                                }
                            };
                            getListController().clearAlphaFilter();
                        } else {
                            enterEditMode();
                        }
                    }
                } else {
                    // Leaving edit mode from the menu resumes the controller rather than reloading
                    // it.
                    finishEditMode(false);
                }
            } else {
                // check if active list controller has an actionable item with
                // this res id
                if (getListController() != null) {
                    Uri subUri = getListController()
                            .getUriAt(item.getItemId());
                    if (subUri != null) {
                        // A uri that the controller maps to this menu item is passed to the
                        // hosting callbacks, which consumes the click.
                        callbacks.handleUri(subUri);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Does nothing when there is no input method service or no view.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getView() != null) {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    private void enterEditMode() {
        // Acts only when edit mode is off and the current adapter is an EditModeAdapter. The field
        // is cleared under suppressFilter and then disabled, list selection begins, and the menu
        // is refreshed so the edit item's title switches.
        if (!editMode && getListView().getAdapter() instanceof EditModeAdapter) {
            hideKeyboard();
            suppressFilter = true;
            getFilterEditText().setText("");
            getFilterEditText().setEnabled(false);
            getListView().beginSelection();
            editMode = true;
            refreshViews();
        }
    }

    /**
     * Has no guards, because onDestroy calls it whatever the current state.
     */
    private void exitEditMode() {
        getFilterEditText().setEnabled(true);
        getListView().endSelection();
        editMode = false;
    }


    /**
     * Acts only in edit mode with an EditModeAdapter. With requestData true the controller reloads
     * through load; with false it is just resumed.
     */
    private void finishEditMode(boolean requestData) {
        if (editMode && getListView().getAdapter() instanceof EditModeAdapter) {
            exitEditMode();
            refreshViews();

            if (!requestData) {
                getListController().onResume();
            } else {
                getListController().load();
            }
        }
    }

    @Override
    public void onModeChanged(GuideController.FilterMode newMode) {
        AppLog.debug("onBeforeDataLoad");
        // Progress is shown for every mode except ALPHA_FILTER, so typing in the filter field does
        // not bring up progress. It is skipped when the fragment has no activity.
        if (getActivity() != null && newMode != GuideController.FilterMode.ALPHA_FILTER) {
            showProgress();
        }
    }

    @Override
    public void onDataChanged() {
        AppLog.debug("onDataLoadSuccess");
        requestDismiss();
        // The preview stays visible while a load is running or a filter is shown, so it does not
        // flicker away between onFilterReset and the reload that follows.
        Boolean forceFilterPreviewVisible = getListController().isLoading() || filterPreview.getCurrentFilter() != null;
        // While recoveryData is set, the text field is updated once to the controller's alpha
        // filter and recoveryData is cleared, so later results leave the field alone.
        if (recoveryData != null) {
            // make sure to update the filter edit control
            suppressFilter = true;
            getFilterEditText().setText(
                    !TextUtils.isEmpty(getListController().getAlphaFilter()) ? getListController()
                            .getAlphaFilter() : "");
            recoveryData = null;
        }
        // Non-empty controller data always shows the preview with that filter.
        if (getListController().getData() != null && !getListController().getData().isEmpty()) {
            filterPreview.setFilter(getListController().getData());
            forceFilterPreviewVisible = true;
        }
        filterPreview.setVisibility(forceFilterPreviewVisible ? View.VISIBLE : View.GONE);
        SectionAdapter adapter = getListController().getCurrentResult();
        // A non-empty adapter replaces the empty view, and fast scroll is enabled only when
        // ListUtils.isLargeList reports a large list.
        if (adapter != null && !adapter.isEmpty()) {
            setEmptyText("");
            getListView().setEmptyView(null);
            getListView().setAdapter(adapter);
            getListView().setFastScrollEnabled(ListUtils.isLargeList(adapter));

            // Saved scroll state wins and is used once. Otherwise the controller's position is
            // used only if it falls within 0 to count minus 1; for example, position 12 with 10
            // rows is ignored.
            if (listPosition != null) {
                getListView().onRestoreInstanceState(listPosition);
                listPosition = null;
            } else {
                int pos = getListController().getPosition();
                if (pos >= 0 && pos < adapter.getCount()) {
                    getListView().setSelection(pos);
                }
            }
        } else {
            // An empty or missing result shows the controller's empty message through the empty
            // view, with no adapter set.
            setEmptyText(getListController().getEmptyMessage());
            getListView().setAdapter(null);
            getListView().setEmptyView(getEmptyView());
        }

        getFilterEditText().setHint(getListController().getHeader());

        refreshViews();

        // Runs after the adapter and menu are in place, so a deferred enterEditMode can see the
        // new adapter. It is cleared afterwards so it runs only once.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
        refreshAll();
    }

    /**
     * Maps a sort order to its menu label. Both S_ORDER variants share one label and both HALL
     * variants share another. MANUAL and any other order give -1, which onCreateMenu treats as
     * "hide the sort item".
     */
    private int getSortLabelResId(SortOrder sortOrder) {
        switch (sortOrder) {
            case MANUAL:
                return -1;
            case S_ORDER_NUMERICS_FIRST:
                return R.string.sort_sorder;
            case S_ORDER_NUMERICS_LAST:
                return R.string.sort_sorder;
            case HALL_AND_S_ORDER:
                return R.string.sort_hall;
            case HALL_AND_BOOTH:
                return R.string.sort_hall;
            case COUNTRY:
                return R.string.sort_country;
        }
        return -1;
    }

    protected void refreshViews() {
        refreshMenu();
    }

    @Override
    public void onError(Exception e) {
        // Clears recoveryData so that a restored alpha filter is not applied to a later result. It
        // then shows the empty view with whatever text it last had and no adapter.
        AppLog.error(EntityListFragment.class, e);
        requestDismiss();

        if (recoveryData != null) {
            recoveryData = null;
        }

        getListView().setEmptyView(getEmptyView());
        getListView().setAdapter(null);
    }

    @Override
    public BaseFragment.DialogRequester getSettings() {
        return callbacks;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Every change dismisses dialogs. A suppressed change only clears the flag, so each
     * programmatic setText preceded by suppressFilter = true is skipped once.
     */
    @Override
    public void afterTextChanged(Editable s) {
        dismissDialogs();
        if (!suppressFilter) {
            String text = getFilterEditText().getText().toString().trim();
            // A non-empty trimmed text must reach getMinFilterLength (0 here, so always true), and
            // an empty text is only pushed when the controller still holds an alpha filter.
            // Clearing an already empty field therefore does not trigger a reload.
            if ((text.isEmpty() || text.length() >= getMinFilterLength())
                    && (!TextUtils.isEmpty(text) || !TextUtils
                    .isEmpty(getListController().getAlphaFilter()))) {
                getListController().setAlphaFilter(text);
            }
        } else {
            suppressFilter = false;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The search key only dismisses dialogs and consumes the event; filtering already happens
        // in afterTextChanged.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            dismissDialogs();
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Entity result = (Entity) getListView().getAdapter().getItem(
                position);
        // External resources ask for write storage permission first; the download continues in
        // onPermissionGranted. Items that GuideUriBuilder does not report as available are opened
        // directly.
        if (result instanceof ExternalResource) {
            pendingDownloadItem = (ExternalResource) result;
            Permissions.requestWriteStoragePermission(this, R.string.permission_desc_download);
        } else if (!GuideUriBuilder.isAvailable(result)) {
            showNotUnlockedDialog(result);
        } else {
            Uri detailUri = getListController().getUriFor(result);
            // If the controller gives no uri for the entity, the click does nothing.
            if (detailUri != null) {
                // The searchPlaceholder parameter of this screen's uri is passed on only to Theme
                // detail uris.
                String searchPlaceholder = uri.getQueryParameter("searchPlaceholder");
                if (searchPlaceholder != null) {
                    if (result instanceof Theme) {
                        Uri.Builder builder = detailUri.buildUpon();
                        builder.appendQueryParameter("searchPlaceholder", searchPlaceholder);
                        detailUri = builder.build();
                    }
                }
                // Local entities open together with the list adapter and the clicked position; all
                // others go through handleUri.
                if (result.isLocal()) {
                    callbacks.openWithAdapter(detailUri, getListView().getAdapter(), position);
                } else {
                    callbacks.handleUri(detailUri);
                }
            }
        }
    }

    @Override
    public void onPermissionGranted(int requestId) {
        // Only request id 5 with a pending item is acted on. The item's local file is looked up by
        // its url in DownloadDatabase, the pending item is cleared, and the file is opened as a
        // PDF.
        if (requestId == 5 && pendingDownloadItem != null) {
            File file = DownloadDatabase.getInstance().getLocalFile(pendingDownloadItem.getUrl());
            pendingDownloadItem = null;
            IntentFactory.openPdf(this, file);
        }
    }

    protected EditText getFilterEditText() {
        return filterEditText;
    }

    protected View getEmptyView() {
        return emptyView;
    }

    protected IndexableListView getListView() {
        return listView;
    }

    protected GuideController getListController() {
        return listController;
    }

    @Override
    public void onObjectChanged(String action, Class type, Integer rowId) {
        // Only redraws the visible rows; nothing is reloaded.
        if (listView != null) {
            listView.invalidateViews();
        }
    }

    @Override
    public void onSyncStarted() {
        // When the controller handles the "fav_sort_changed" selection, edit mode is finished with
        // a reload and then load is called.
        if (getListController().handleSelection("fav_sort_changed")) {
            finishEditMode(true);
            getListController().load();
        }
    }

    @Override
    public void onSyncFinished() {
        // Redraws the visible rows once a sync ends, with no reload.
        if (listView != null) {
            listView.invalidateViews();
        }
    }

    /**
     * Returns 0, so a text of any length passes the length check in afterTextChanged. Subclasses
     * can raise it.
     */
    protected int getMinFilterLength() {
        return 0;
    }

    /**
     * Empty hook, called before dialogs open, on menu and editor actions, on text changes and on
     * pause.
     */
    protected void dismissDialogs() {
    }

    @Override
    public boolean isSplashEnabled() {
        return false;
    }

    @Override
    protected ItemKey createBanner(Uri detailUri) {
        // The base class banner is used when there is one. Otherwise one is built from the
        // controller: the subtitle as label, the footer as action, and for category pages the
        // category name as target. The last flag also needs a non-empty category that is not "-1".
        // An empty or "-1" subtitle gives no banner. For example, a label "Halls" with category
        // "-1" yields a key whose last flag is false.
        ItemKey ret = super.createBanner(detailUri);
        if (ret == null && getListController() != null) {
            String category = getListController().getAnalyticsName();
            String label = getListController().getSubtitle();
            String action = getListController().getFooter();

            if (!TextUtils.isEmpty(label) && !"-1".equals(label)) {
                String target = null;
                if (getListController() instanceof BaseCategoryPage) {
                    target = ((BaseCategoryPage) getListController()).getCategory().getName();
                }

                ret = new ItemKey(label, action, instanceId, target, true,
                        enabled && !TextUtils.isEmpty(category) && !"-1".equals(category));
            }
        }

        return ret;

    }

    @Override
    protected String getSplashId() {
        // Falls back to the controller's analytics name when the base class gives an empty id.
        String screenTitle = super.getSplashId();
        return TextUtils.isEmpty(screenTitle) ? getListController().getAnalyticsName() : screenTitle;
    }

    @Override
    protected boolean shouldPreload() {
        return false;
    }

    @Override
    protected boolean shouldShowProgress() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.menu_entity_list_fragment;
    }
}
