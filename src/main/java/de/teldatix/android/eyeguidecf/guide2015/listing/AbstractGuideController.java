/*
 * Base controller that builds a SectionCache for the current filter data, sort order and text
 * filter, fills it off the main thread and reports back through the ControllerListener. load
 * creates the loader and starts a LoaderTask. setAlphaFilter either reloads or, for local cached
 * data, runs a FilterTask against the existing loader. Only one task is tracked at a time:
 * startTask cancels the previous one, and currentTask is cleared when a task finishes. Subclasses
 * supply the loader, the fallback filter data, whether they are remote, and extra saved state;
 * saveState and restoreState carry the shared fields through one JSON object.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.Menu;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.SectionAdapter;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.ListItemFactory;

import lib.common.text.Strings;

import org.json.JSONException;
import org.json.JSONObject;

abstract class AbstractGuideController implements GuideController {
    protected final Uri uri;
    /**
     * Filter selection set by setData or restoreState; null means none, and getData then falls
     * back to queryData.
     */
    protected FilterState data;
    /**
     * Loader built by the last successful load; it is set back to null when creation or a task
     * fails, which forces the next setAlphaFilter to reload.
     */
    protected SectionCache loader;
    protected SortOrder sortMode;
    protected String alphaFilter;
    protected ControllerListener listener;
    /**
     * Result of the last text-filtered query, read by getCurrentResult only while a non-empty
     * filter is set on a local controller.
     */
    protected SectionAdapter cachedResult;
    /**
     * The running load or filter task, or null; set by startTask and cleared in each task's
     * onPostExecute.
     */
    protected AsyncTask<?, ?, ?> currentTask;

    /**
     * Starts from the app-wide sort order held in AppSettings.
     */
    protected AbstractGuideController(Uri uri, ControllerListener listener) {
        this(uri, listener, AppSettings.sortOrder);
    }

    protected AbstractGuideController(Uri uri, ControllerListener listener, SortOrder sortMode) {
        this.uri = uri;
        data = null;
        loader = null;
        this.listener = listener;
        this.sortMode = sortMode;
        alphaFilter = null;
        cachedResult = null;
    }

    @Override
    public void cancelTask() {
        if (currentTask != null) {
            // cancel(false) lets running background work finish, but AsyncTask then calls
            // onCancelled instead of onPostExecute, so a replaced task cannot overwrite the
            // controller's state.
            currentTask.cancel(false);
            currentTask = null;
        }
    }

    protected void startTask(AsyncTask<?, ?, ?> task) {
        // Cancels any earlier task first so that results of stale loads are dropped.
        cancelTask();
        // The raw cast lets a task of any generic type run with an empty parameter array.
        EyeGuideCFApp.getInstance().executeTask((AsyncTask) task, new Object[0]);
        currentTask = task;
    }

    protected abstract SectionCache createLoader(FilterState data, SortOrder order, String alphaFilter) throws Exception;

    protected abstract void writeExtraState(JSONObject object) throws JSONException;

    protected abstract void readExtraState(JSONObject object);

    @Override
    public void load() {
        // Uses the current data, sortMode and alphaFilter, so callers change those fields before
        // calling load.
        try {
            loader = createLoader(data, sortMode, alphaFilter);
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(e);
            }
            // With no loader, getCurrentResult returns null and the next setAlphaFilter reloads.
            loader = null;
            return;
        }

        loader.setCachingEnabled(true);

        if (listener != null) {
            // A full load always announces DEFAULT mode, even when an alpha filter is passed along
            // to the loader.
            listener.onModeChanged(FilterMode.DEFAULT);
        }

        startTask(new LoaderTask(loader, alphaFilter));
    }

    protected final class LoaderTask extends AsyncTask<Object, Object, Object> {
        private final String filter;
        /**
         * The task keeps its own reference so it works on the loader it was started with, even if
         * the controller's field is replaced.
         */
        private SectionCache loader;

        public LoaderTask(SectionCache loader, String filter) {
            this.loader = loader;
            this.filter = filter;
        }

        @Override
        protected Object doInBackground(Object... params) {
            AppLog.log(AbstractGuideController.class, "loader");

            try {
                // Builds the full adapter first; when a filter is set, the filtered adapter from
                // getAdapterForQuery is returned instead.
                SectionAdapter users = loader.getAdapter(getViewModel());
                return Strings.isEmpty(filter) ? users : loader.getAdapterForQuery(filter);
            } catch (Exception e) {
                AppLog.log(e);
                // Returning the exception hands it to onPostExecute on the main thread instead of
                // throwing on the worker thread.
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            currentTask = null;

            if (result instanceof SectionAdapter) {
                // Only filtered results are kept; getCurrentResult fetches the unfiltered adapter
                // from the loader again.
                if (!Strings.isEmpty(filter)) {
                    cachedResult = (SectionAdapter) result;
                }

                if (listener != null) {
                    listener.onDataChanged();
                }

            } else if (result instanceof Exception) {
                if (listener != null) {
                    listener.onError((Exception) result);
                }

                // The name is qualified because the task's own loader field shadows the
                // controller's.
                AbstractGuideController.this.loader = null;
            } else {
                AppLog.logWarning("shouldn't be here, result = " + ((result != null) ? result.toString() : "(null)"));
            }
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Null by default; subclasses can override it to supply a view model for the adapter.
     */
    protected ListItemFactory getViewModel() {
        return null;
    }

    @Override
    public SortOrder[] getSortModes() {
        // The default is a single mode, so getNextSortMode returns the current mode and
        // cycleSortMode does nothing.
        return new SortOrder[]{AppSettings.sortOrder};
    }

    public final void setSortMode(SortOrder mode) {
        sortMode = mode;
        load();
    }

    // Returns the mode following the current one, wrapping around to the first.
    @Override
    public final SortOrder getNextSortMode() {
        SortOrder[] modes = getSortModes();
        if (modes.length < 2)
            return sortMode;

        // Example: modes {A, B, C} with sortMode C stops at i = 2, increments to 3, and 3 is out
        // of range, so A is returned; a sortMode not in the list also leaves i = 3 and yields A.
        int i = 0;
        for (; i < modes.length; i++) {
            if (modes[i] == sortMode) {
                i++;
                break;
            }
        }

        return modes[i < modes.length ? i : 0];
    }

    @Override
    public final void cycleSortMode() {
        SortOrder f = getNextSortMode();
        // Skips the reload when the next mode equals the current one.
        if (sortMode != f) {
            setSortMode(f);
        }
    }

    @Override
    public final String getAlphaFilter() {
        return alphaFilter;
    }

    @Override
    public final void setAlphaFilter(String filter) {
        alphaFilter = filter;

        // Remote controllers and loaders without cached data are rebuilt through load, which
        // passes the filter to createLoader; only local cached data is filtered in place.
        if ((loader == null) || !loader.isCached() || isRemote()) {
            load();
        } else {
            if (!Strings.isEmpty(alphaFilter)) {
                if (listener != null) {
                    listener.onModeChanged(FilterMode.ALPHA_FILTER);
                }

                startTask(new FilterTask(loader, alphaFilter));
            } else {
                // An empty string is turned into null and the filtered result is dropped, so
                // getCurrentResult falls back to the full adapter.
                alphaFilter = null;
                cachedResult = null;

                if (listener != null) {
                    listener.onDataChanged();
                }
            }
        }
    }

    @Override
    public final void clearAlphaFilter() {
        // The empty string takes the clearing branch of setAlphaFilter, or a reload when no cached
        // local loader exists.
        setAlphaFilter("");
    }

    @Override
    public FilterState getData() {
        // The result of queryData is returned but not stored, so it is computed again on each call
        // while data is null.
        return (data == null) ? queryData() : data;
    }

    @Override
    public void setData(FilterState data) {
        this.data = data;
        // New filter data discards the text filter and its cached result before reloading.
        alphaFilter = null;
        cachedResult = null;
        load();
    }

    @Override
    public final SectionAdapter getCurrentResult() {
        if ((loader != null) && loader.isCached()) {
            // With a text filter on a local controller this returns cachedResult, which stays null
            // until the FilterTask finishes.
            return (!Strings.isEmpty(alphaFilter) && !isRemote()) ? cachedResult : loader.getAdapter(getViewModel());
        }

        return null;
    }

    protected boolean hasActiveFilter() {
        return !Strings.isEmpty(alphaFilter) || ((data != null) && !data.isEmpty());
    }

    /**
     * Clears only the loader and filter state; it neither cancels the running task nor changes
     * data or sortMode.
     */
    public void reset() {
        alphaFilter = null;
        loader = null;
        cachedResult = null;
    }

    @Override
    public String saveState() {
        try {
            // The filter data forms the base object, so its keys sit beside alphaFilter and
            // sortMode; restoreState reads all of them from the same object.
            JSONObject result = (data != null) && !data.isEmpty() ? data.toJson() : new JSONObject();

            if (!Strings.isEmpty(alphaFilter)) {
                result.put("alphaFilter", alphaFilter);
            }

            result.put("sortMode", sortMode.toString());

            writeExtraState(result);

            return (result.length() > 0) ? result.toString() : null;

        } catch (JSONException ex) {
            AppLog.logError(AbstractGuideController.class, ex);
            return null;
        }
    }

    /**
     * Reverses saveState; any failure, including unparsable input, clears the filter fields and
     * still loads with the current sortMode.
     */
    @Override
    public void restoreState(String savedState) {
        reset();
        try {
            JSONObject json = new JSONObject(savedState);
            FilterState f = FilterState.fromJson(json);
            // An empty restored filter is stored as null, matching how saveState skips empty data.
            data = (f == null || f.isEmpty())? null : f;
            alphaFilter = json.optString("alphaFilter", null);
            String s = json.optString("sortMode", null);
            if (s != null)
                sortMode = SortOrder.parse(s, AppSettings.sortOrder);

            cachedResult = null;
            readExtraState(json);
            load();

        } catch (Exception ex) {
            AppLog.logError(AbstractGuideController.class, ex);
            data = null;
            alphaFilter = null;
            cachedResult = null;
            load();
        }
    }

    @Override
    public String getEmptyMessage() {
        // Chooses the no-search-result text while a text filter is set, and the no-entries text
        // otherwise.
        return !Strings.isEmpty(alphaFilter) ? EyeGuideCFApp.getInstance().getString(R.string.search_no_result)
                : EyeGuideCFApp.getInstance().getString(R.string.no_entries);
    }

    /**
     * True when filtering must rebuild the loader instead of querying cached data.
     */
    protected abstract boolean isRemote();

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public Uri getUriAt(int position) {
        return null;
    }

    /**
     * Supplies filter data for getData when none has been set.
     */
    protected abstract FilterState queryData();

    /**
     * Runs a text query against an already cached loader; only setAlphaFilter starts it.
     */
    private final class FilterTask extends AsyncTask<Object, Object, Object> {
        private final String filter;
        private SectionCache loader;

        public FilterTask(SectionCache loader, String filter) {
            this.loader = loader;
            this.filter = filter;
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                return loader.getAdapterForQuery(filter);
            } catch (Exception e) {
                AppLog.log(e);
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            currentTask = null;

            if (isCancelled()) {
                AppLog.log("cancelled");
                return;
            }

            if (result instanceof SectionAdapter) {
                // Stored for getCurrentResult, which serves it while the filter is set.
                cachedResult = (SectionAdapter) result;

                if (listener != null) {
                    listener.onDataChanged();
                }
            } else if (result instanceof Exception) {
                if (listener != null) {
                    listener.onError((Exception) result);
                }

                // Dropping the loader makes the next setAlphaFilter do a full load.
                AbstractGuideController.this.loader = null;
            }
        }
    }

    @Override
    public void prepareMenu(Menu menu) {
    }

    @Override
    public boolean handleSelection(String menuId) {
        return false;
    }
}
