/*
 * Lets the user pick a stand with wheel pickers: a hall wheel and a stand wheel, filled from
 * DatabaseManager cursors, plus a hidden category wheel. initViews inflates the layout and
 * preloads the stands of the first hall. buildDialog must then be called before show to attach the
 * view, title, listeners and buttons. On start, reloadData reattaches adapters and, when a route
 * stop or preselected hall is known, starts a restore chain through refreshLoaders: HallLoadTask,
 * then WaitTask; each task's finish or cancel calls refreshLoaders again. OK resolves hall and
 * stand name to a stand id, and the DialogBridge's BridgeResult decides what happens next.
 */
package de.teldatix.android.eyeguidecf.exhibitor.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.adapters.CursorWheelAdapter;
import de.teldatix.android.eyeguidecf.database.DatabaseManager;
import de.teldatix.android.eyeguidecf.data.model.FloorPlan;
import de.teldatix.android.eyeguidecf.data.model.Stand;
import de.teldatix.android.eyeguidecf.guide2015.manager.NavigationManager;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.OnWheelScrollListener;

public class LocationSelectionDialog extends AlertDialog implements View.OnClickListener, OnWheelScrollListener {
    Button locationButton;
    Button qrCodeButton;
    ProgressBar progressBar;
    /**
     * Cursors
     */
    private Cursor hallCursor;
    private Cursor standCursor;
    private Cursor categoryCursor;
    /**
     * Loader task
     */
    private AsyncTask hallTask;
    private AsyncTask standTask;
    private AsyncTask waitTask;
    /**
     * Reload flags
     */
    private volatile boolean hallChanged;
    /**
     * These flags, together with hallChanged above, are set by wheel scrolls, reloadData and the
     * task callbacks. refreshLoaders consumes them one at a time, and cancelTasks clears all of
     * them.
     */
    private volatile boolean categoryChanged;
    private volatile boolean standPending;
    /**
     * True while the dialog is moving the wheels back to a known location. The tasks read it to
     * choose their targets, and WaitTask clears it at the end of the chain.
     */
    private volatile boolean restoring;
    /**
     * Selected location
     */
    private Stand selectedLocation;

    private Context context;
    /**
     * Set in onStop and cleared in reloadData. While it is true, refreshLoaders returns at once,
     * so task callbacks arriving after stop start no new work.
     */
    private boolean stopped = false;
    private View contentView;
    private WheelView hallWheel;
    private WheelView standWheel;
    private WheelView categoryWheel;

    /**
     * The adapters live as long as the dialog. onStop detaches them from the wheels and closes
     * their cursors, and reattachAdapters re-queries and reattaches them.
     */
    private CursorWheelAdapter hallAdapter;
    private CursorWheelAdapter standAdapter;
    private CursorWheelAdapter categoryAdapter;
    /**
     * Supplies the caller's behaviour. The title and optional buttons are read while building the
     * views. resolveStand, getAction, onQrCodeClicked and onCancelled are called from clicks and
     * cancellation.
     */
    public interface DialogBridge {
        BridgeResult resolveStand(String stand, String coordinates, String label);

        void onCancelled();

        BridgeResult getAction();

        String getTitle();

        boolean hasLocationButton();

        String getLocationButtonText();

        boolean hasQrButton();

        void onQrCodeClicked();
    }
    /**
     * Bridge object
     */
    final DialogBridge bridge;
    final DialogInterface.OnDismissListener dismissListener;
    /**
     * Used as a hall label: it is compared with a stand's hall and looked up in the hall adapter.
     * Scrolling the hall wheel by hand clears it.
     */
    private String preselectedStand;

    public LocationSelectionDialog(Context context, String stand, DialogBridge interfaceBridge, DialogInterface.OnDismissListener dismissListener) {
        super(context);

        // The bridge is mandatory because initViews and every click path call it without null
        // checks.
        if (interfaceBridge == null) throw new RuntimeException("interfaceBridge can't be NULL");
        bridge = interfaceBridge;
        this.context = context;
        if (stand != null) {
            this.preselectedStand = stand.replaceAll("\u00a0", " ");
        }
        this.dismissListener = dismissListener;
        // initViews must run after bridge is assigned, because it calls hasLocationButton,
        // getLocationButtonText and hasQrButton.
        initViews();
    }

    @Override
    public void onClick(View v) {
        // The OK and Cancel buttons get this listener in onShow, in place of AlertDialog's own
        // handler, so pressing OK never closes the dialog by itself; only the BridgeResult does.
        if (v.equals(getButton(BUTTON_POSITIVE))) {
            String hall = "";
            // An empty adapter leaves its label as "". The lookup below only runs when the hall or
            // the name is non-empty.
            if (hallAdapter.getItemsCount() > 0) {
                hall = hallAdapter.itemLabel(hallWheel.getCurrentItem());
            }

            categoryAdapter.getItemsCount();

            String name = "";
            if (standAdapter.getItemsCount() > 0) {
                name = standAdapter.rawItem(standWheel.getCurrentItem());
            }
            if (!TextUtils.isEmpty(hall) || !TextUtils.isEmpty(name)) {
                AppLog.log("Location selected: " + hall + ", , " + name);
                String id = DatabaseManager.INSTANCE.findStandId(hall, name);
                AppLog.log("Stand id retrieved: " + id);
                // An unknown hall and name pair leaves the dialog open without telling the bridge.
                if (id == null) return;
                FloorPlan map = DatabaseManager.INSTANCE.findMap(id);
                // The map's guide id goes in as the coordinates argument and its name as the
                // label.
                BridgeResult action = bridge.resolveStand(id, map.getGuideId(), map.getName());
                switch (action) {
                    case DISMISS:
                        dismiss();
                        break;
                    case IGNORE:
                        break;
                    // Wait mode disables all three wheels, both dialog buttons and the location
                    // button, and shows the progress bar. This class never re-enables them, so the
                    // dialog stays locked until something dismisses it.
                    case ENTER_WAIT_MODE:
                        hallWheel.setEnabled(false);
                        standWheel.setEnabled(false);
                        categoryWheel.setEnabled(false);
                        getButton(BUTTON_POSITIVE).setEnabled(false);
                        getButton(BUTTON_NEGATIVE).setEnabled(false);
                        locationButton.setEnabled(false);
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                }
            }
        } else if (v.equals(getButton(BUTTON_NEGATIVE))) {
            // cancel() fires the OnCancelListener set in buildDialog, which calls
            // bridge.onCancelled, and then the dismiss listener.
            cancel();
        } else if (v.equals(locationButton)) {
            // The location button closes the dialog only when the bridge reports DISMISS; any
            // other result leaves it open.
            if (bridge.getAction() == BridgeResult.DISMISS) {
                dismiss();
            }
        } else if (v.equals(qrCodeButton)) {
            // The dialog is dismissed before the bridge hears about the QR click.
            dismiss();
            bridge.onQrCodeClicked();
        }
    }

    /**
     * Must be called before show. The buttons are added with null handlers, and getButton returns
     * their views only after the dialog is shown, so this dialog is set as their click listener in
     * onShow.
     */
    public LocationSelectionDialog buildDialog() {
        setView(contentView);
        // A null bridge title falls back to the localized select-location text; either way a colon
        // is appended, so "Destination" becomes "Destination:".
        setTitle((bridge.getTitle() != null ? bridge.getTitle() : context.getString(R.string.select_location_text)) + ":");
        setOnDismissListener(dismissListener);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                bridge.onCancelled();
            }
        });
        locationButton.setOnClickListener(this);
        qrCodeButton.setOnClickListener(this);
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.ok_text), (OnClickListener) null);
        setButton(BUTTON_NEGATIVE, getContext().getString(R.string.cancel_text), (OnClickListener) null);
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                getButton(BUTTON_POSITIVE).setOnClickListener(LocationSelectionDialog.this);
                getButton(BUTTON_NEGATIVE).setOnClickListener(LocationSelectionDialog.this);
            }
        });
        return this;
    }

    private void initViews() {
        View view = getLayoutInflater().inflate(R.layout.dialog_location_selection, null);
        contentView = view;
        hallWheel = (WheelView) view.findViewById(R.id.hall);
        standWheel = (WheelView) view.findViewById(R.id.stand);

        categoryWheel = (WheelView) view.findViewById(R.id.cat);
        // The hall adapter reads labels from column "HALLE"; the stand and category adapters read
        // "NAME".
        hallAdapter = new CursorWheelAdapter(getContext(), "HALLE");
        standAdapter = new CursorWheelAdapter(getContext(), "NAME");
        categoryAdapter = new CursorWheelAdapter(getContext(), "NAME");
        // The category wheel is hidden but still gets an adapter and a scroll listener, so the
        // category branch of refreshLoaders stays reachable in code.
        categoryWheel.setVisibility(View.GONE);
        hallCursor = DatabaseManager.INSTANCE.findStandHalls();
        hallAdapter.setCursor(hallCursor);
        hallWheel.setViewAdapter(hallAdapter);
        standWheel.setViewAdapter(standAdapter);
        categoryWheel.setViewAdapter(categoryAdapter);
        hallWheel.addScrollingListener(this);
        categoryWheel.addScrollingListener(this);
        // With no halls, the stand wheel stays empty and no item is selected.
        if (hallAdapter.getItemsCount() > 0) {
            hallWheel.setCurrentItem(0);
            String hall = hallAdapter.itemLabel(hallWheel.getCurrentItem());

            //Category
            categoryCursor = DatabaseManager.INSTANCE.findStandsByHall(hall);
            categoryAdapter.setCursor(categoryCursor);
            categoryWheel.invalidateWheel(true);
            categoryAdapter.getItemsCount();
            // The adapter's previous cursor is closed before a new stand cursor is attached.
            standAdapter.closeCursor();
            // The category filter is empty, so all stands of the hall are loaded
            if (!TextUtils.isEmpty("")) {
                standCursor = DatabaseManager.INSTANCE.findStandsByHallAndName(hall, "");
                standAdapter.changeCursor(standCursor, "");
            } else {
                standCursor = DatabaseManager.INSTANCE.findStandsByHall(hall);
                standAdapter.changeCursor(standCursor, "");
            }
            standWheel.invalidateWheel(true);
            if (standAdapter.getItemsCount() > 0) {
                standWheel.setCurrentItem(0);
            }
        }
        locationButton = (Button) view.findViewById(R.id.dialog_location_selection_location_bt);
        if (bridge.hasLocationButton()) {
            locationButton.setTag(this);
            locationButton.setText(bridge.getLocationButtonText());
            locationButton.setVisibility(View.VISIBLE);
        } else {
            locationButton.setVisibility(View.GONE);
        }
        progressBar = (ProgressBar) view.findViewById(R.id.dialog_location_selection_progress_bar);
        qrCodeButton = (Button) view.findViewById(R.id.dialog_location_selection_qrcode_bt);
        // Like the location button, the QR button is only visible when the bridge asks for it.
        qrCodeButton.setVisibility(bridge.hasQrButton()?View.VISIBLE:View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        // The wheels drop their adapters first. reattachAdapters then sees a null hall adapter and
        // knows the cursors must be re-queried.
        hallWheel.setViewAdapter(null);
        standWheel.setViewAdapter(null);
        categoryWheel.setViewAdapter(null);
        // cancelTasks also clears every reload flag, so a restore chain cut off here is not
        // resumed by late callbacks.
        cancelTasks();
        // hallCursor is always set by initViews; the other two cursors stay null when there were
        // no halls.
        hallCursor.close();
        if (categoryCursor != null) categoryCursor.close();
        if (standCursor != null) standCursor.close();
        hallAdapter.closeCursor();
        categoryAdapter.closeCursor();
        standAdapter.closeCursor();
    }

    @Override
    protected void onStart() {
        super.onStart();
        reloadData();
    }

    /**
     * The stop of the current navigation route comes first. If its hall differs from
     * preselectedStand, it is dropped and the preselected hall wins. For example, a stop in hall
     * "A" with preselected "B" restores hall "B" with no stand. With neither known, no loader
     * runs.
     */
    public void reloadData() {
        stopped = false;
        String stand = null;

        if (NavigationManager.getInstance().getCurrentRoute() != null && NavigationManager.getInstance().getCurrentRoute().getStop() != null) {
            stand = NavigationManager.getInstance().getCurrentRoute().getStop().getId();
        }

        reattachAdapters();

        if (!TextUtils.isEmpty(stand)) {
            selectedLocation = DatabaseManager.INSTANCE.findStand(stand);

            if (preselectedStand != null && !selectedLocation.getHall().equals(preselectedStand)) {
                selectedLocation = null;
            }
        }

        if (selectedLocation != null || preselectedStand != null) {
            restoring = true;
            hallChanged = true;
            refreshLoaders();
        }
    }

    private void reattachAdapters() {
        // A null hall adapter means onStop ran, so every cursor is re-queried. The old wheel
        // position is clamped to the new hall count: position 5 with 3 halls gives index 2.
        if (hallWheel.getViewAdapter() == null) {
            hallCursor = DatabaseManager.INSTANCE.findStandHalls();
            hallAdapter.setCursor(hallCursor);
            if (hallAdapter.getItemsCount() > 0) {
                String hall = hallAdapter.itemLabel(Math.max(0, Math.min(hallWheel.getCurrentItem(), hallAdapter.getItemsCount() - 1)));
                categoryCursor = DatabaseManager.INSTANCE.findStandsByHall(hall);
                categoryAdapter.setCursor(categoryCursor);
                standCursor = DatabaseManager.INSTANCE.findStandsByHall(hall);
                standAdapter.changeCursor(standCursor, "");
            }
        }
        if (hallWheel.getViewAdapter() == null && hallAdapter != null)
            hallWheel.setViewAdapter(hallAdapter);
        if (categoryWheel.getViewAdapter() == null && categoryAdapter != null)
            categoryWheel.setViewAdapter(categoryAdapter);
        if (standWheel.getViewAdapter() == null && standAdapter != null)
            standWheel.setViewAdapter(standAdapter);
    }

    /**
     * Only finished scrolls trigger reloads, so each gesture runs one query instead of one per
     * step.
     */
    @Override
    public void onScrollingFinished(WheelView wheel) {
        if (wheel.equals(hallWheel)) {
            hallChanged = true;
            // A manual hall change drops the preselected hall, so a later restore will not snap
            // back to it.
            preselectedStand = null;
            refreshLoaders();
        } else if (wheel.equals(categoryWheel)) {
            categoryChanged = true;
            refreshLoaders();
        }
    }

    /**
     * cancel(false) does not interrupt a running doInBackground, but onCancelled runs instead of
     * onPostExecute. Because the flags are cleared here, that callback only redraws the wheels, or
     * does nothing once the dialog is stopped.
     */
    private boolean cancelTasks() {
        boolean cacelled = false;
        if (hallTask != null) cacelled = hallTask.cancel(false) || cacelled;
        if (standTask != null) cacelled = standTask.cancel(false) || cacelled;
        if (waitTask != null) cacelled = waitTask.cancel(false) || cacelled;
        restoring = false;
        standPending = false;
        categoryChanged = false;
        hallChanged = false;
        return cacelled;
    }

    /**
     * Handles one flag per call, in the order hall, category, stand-pending. If that loader's task
     * is still running, it is cancelled instead: its onCancelled clears the task field and calls
     * back here, the flag is still set, and a fresh task starts. With no flag set, the wheels are
     * only redrawn.
     */
    private synchronized void refreshLoaders() {
        if (stopped) return;

        if (hallChanged) {
            if (hallTask != null) {
                hallTask.cancel(false);
            } else {
                hallChanged = false;
                hallTask = new HallLoadTask();
                // The hall argument is the restore target (selectedLocation's hall, else
                // preselectedStand) while restoring; otherwise it is the label under the hall
                // wheel.
                EyeGuideCFApp.getInstance().executeTask(hallTask, restoring && (selectedLocation != null || preselectedStand != null) ? (selectedLocation != null ? selectedLocation.getHall() : preselectedStand) : hallAdapter.itemLabel(hallWheel.getCurrentItem()));
            }
        } else if (categoryChanged) {
            if (standTask != null) {
                standTask.cancel(false);
            } else {
                categoryChanged = false;
                standTask = new StandLoadTask();
                // The arguments are the current hall and a category: the prefix of the restored
                // stand's name while restoring, otherwise the category wheel's label.
                EyeGuideCFApp.getInstance().executeTask(standTask, hallAdapter.itemLabel(hallWheel.getCurrentItem()), restoring && selectedLocation != null ? categoryAdapter.extractPrefix(selectedLocation.getName()) : categoryAdapter.itemLabel(categoryWheel.getCurrentItem()));
            }
        } else if (standPending) {
            if (waitTask != null) {
                waitTask.cancel(false);
            } else {
                standPending = false;
                waitTask = new WaitTask();
                EyeGuideCFApp.getInstance().executeTask(waitTask);
            }
        } else if (!stopped) {
            hallWheel.invalidateWheel(true);
            categoryWheel.invalidateWheel(true);
            standWheel.invalidateWheel(true);
        }
    }

    @Override
    public void onScrollingStarted(WheelView wheel) {
    }

    /**
     * Reloads the stand wheel for the hall in params[0] and moves the category wheel to the
     * restored stand's category before loading.
     */
    private class StandLoadTask extends AsyncTask<String, Cursor, Cursor> {
        private String standFilter;

        @Override
        protected Cursor doInBackground(String... params) {
            return loadStands(params);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            applyStands(cursor);
        }

        @Override
        protected void onPreExecute() {
            // Stopping any fling first keeps a running scroll from overriding the positions set
            // next.
            standWheel.stopScrolling();
            if (restoring && selectedLocation != null) {
                //Use category for default selection
                String category = categoryAdapter.extractPrefix(selectedLocation.getName());
                int category_index = categoryAdapter.indexOfItem(category);
                if (category_index != -1) {
                    categoryWheel.setCurrentItem(category_index);
                    categoryWheel.invalidateWheel(false);
                }
            }
        }

        protected Cursor loadStands(String... params) {
            String hall = params[0];
            standFilter = null;
            if (isCancelled()) return null;
            if (!TextUtils.isEmpty(standFilter)) {
                return DatabaseManager.INSTANCE.findStandsByHallAndName(hall, standFilter);
            } else {
                return DatabaseManager.INSTANCE.findStandsByHall(hall);
            }
        }

        @Override
        protected void onCancelled() {
            standTask = null;
            refreshLoaders();
        }

        /**
         * The old stand cursor is closed before the swap. The previous stand index is kept but
         * clamped: index 7 with 4 stands becomes 3. During a restore it sets standPending, so
         * WaitTask selects the stand next.
         */
        protected void applyStands(Cursor cursor) {
            int index = standWheel.getCurrentItem();
            standCursor.close();
            standCursor = cursor;
            standAdapter.changeCursor(standCursor, standFilter);
            standWheel.setEnabled(true);
            standWheel.invalidateWheel(false);
            if (standAdapter.getItemsCount() > 0) {
                if (index < standAdapter.getItemsCount()) {
                    standWheel.setCurrentItem(index);
                } else {
                    standWheel.setCurrentItem(standAdapter.getItemsCount() - 1);
                }
            }
            standTask = null;
            if (restoring) {
                standPending = true;
            }
            refreshLoaders();
        }
    }

    /**
     * Selects the restore hall on the hall wheel, then loads that hall's stands into the stand
     * wheel. If the hall is not in the adapter, the task cancels itself in onPreExecute and ends
     * through onCancelled.
     */
    private class HallLoadTask extends AsyncTask<String, Cursor, Cursor> {
        @Override
        protected Cursor doInBackground(String... params) {
            return loadHalls(params);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            applyHalls(cursor);
        }

        @Override
        protected void onPreExecute() {
            standWheel.stopScrolling();
            categoryWheel.stopScrolling();
            if (restoring && (selectedLocation != null || preselectedStand != null)) {
                int index = hallAdapter.indexOfItem(selectedLocation != null ? selectedLocation.getHall() : preselectedStand);
                if (index != -1) {
                    hallWheel.setCurrentItem(index);
                    hallWheel.invalidateWheel(false);
                } else {
                    cancel(false);
                }
            }
        }

        protected Cursor loadHalls(String... params) {
            String hall = params[0];
            // This early return covers the self-cancel from onPreExecute, so no query runs for an
            // unknown hall.
            if (isCancelled()) return null;
            return DatabaseManager.INSTANCE.findStandsByHall(hall);
        }

        @Override
        protected void onCancelled() {
            hallTask = null;
            refreshLoaders();
        }

        protected void applyHalls(Cursor cursor) {
            int index = standWheel.getCurrentItem();
            standCursor.close();
            standCursor = cursor;
            standAdapter.setCursor(standCursor);
            standWheel.invalidateWheel(false);
            // The previous stand position is kept when the new list is long enough; otherwise the
            // last stand is selected.
            if (index < standAdapter.getItemsCount()) {
                standWheel.setCurrentItem(index);
            } else {
                standWheel.setCurrentItem(standAdapter.getItemsCount() - 1);
            }
            if (restoring) {
                standPending = true;
            }
            hallTask = null;
            refreshLoaders();
        }
    }

    /**
     * Does no background work. It exists so that its main-thread callbacks run after the stand
     * data is applied: onPreExecute selects the restored stand by name, and onPostExecute ends
     * restore mode.
     */
    private class WaitTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            return null;
        }

        @Override
        protected void onPreExecute() {
            standWheel.stopScrolling();
            if (restoring && selectedLocation != null) {
                int category_index = standAdapter.indexOfItem(selectedLocation.getName());
                if (category_index != -1) {
                    standWheel.setCurrentItem(category_index);
                    standWheel.invalidateWheel(false);
                }
            }
        }

        @Override
        protected void onCancelled() {
            waitTask = null;
            // Restore mode ends on cancellation as well as on normal completion.
            restoring = false;
            refreshLoaders();
        }

        @Override
        protected void onPostExecute(Object result) {
            standWheel.invalidateWheel(false);
            waitTask = null;
            restoring = false;
            refreshLoaders();
        }
    }

    /**
     * Tells onClick how to react after resolveStand: DISMISS closes the dialog, IGNORE leaves it
     * as is, and ENTER_WAIT_MODE locks the controls and shows progress.
     */
    public enum BridgeResult {
        DISMISS, IGNORE, ENTER_WAIT_MODE
    }
}
