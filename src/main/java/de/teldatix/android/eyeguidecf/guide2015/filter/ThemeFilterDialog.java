/*
 * Shows a dialog for building a FilterState from hierarchical themes, free-text column filters and
 * flag options. onStart shows a progress page and runs MainLoadTask, which loads the root themes
 * in the background and then fills the main page on the UI thread. Tapping a theme runs
 * SublistLoadTask, which lists the theme's children. Entries that have sub-themes can be drilled
 * into, with each parent pushed on navigationStack. The Ok button pops that stack or closes the
 * dialog. buildFilter collects the selections from the root FilterEntry objects, which the main
 * and sublist pages share.
 */
package de.teldatix.android.eyeguidecf.guide2015.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.SectionAdapter;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.model2.Criterion;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.EntityThemeQuery;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.view.IndexableListView;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.BaseViewHolder;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.ListItemFactory;
import de.teldatix.android.eyeguidecf.util.TypefaceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * This class provides controls for filtering a set of entity objects by deeply
 * hierarchical themes.
 */
public final class ThemeFilterDialog extends Dialog implements View.OnClickListener, CheckHolder.CheckListener,
        ListItemFactory.Listener {

    /**
     * Defines the callback of this control.
     */
    public static interface ThemeSelectionListener {

        /**
         * Called by this control if it is closed with the 'Ok' button.
         * 
         * @param themes the selected filter
         */
        void onFilterSelected(FilterState themes);
    }

    /**
     * Selects the visible part of the dialog; showPage switches between the parts and currentPage
     * stores the result for onClick.
     */
    private enum Page {
        PROGRESS, MAIN, SUBLIST
    }

    /**
     * Loads root themes into the themes field off the UI thread, then rebuilds the main page. A
     * rerun clears and refills the holder lists, so restarting the dialog does not duplicate rows.
     */
    private final class MainLoadTask extends AsyncTask<Object, Object, Object> {

        MainLoadTask() {
        }

        /**
         * If a target filter is set, the only root is that theme and no query is run. Otherwise
         * every theme of themeClass is queried, with selectedNames passed to the query.
         */
        protected Object doInBackground(Object... params) {
            try {
                themes = new ArrayList<FilterEntry>();
                List<Entity> themeList;
                if (targetFilter != null) {
                    themeList = new ArrayList<Entity>();
                    themeList.add(targetFilter);
                }
                else {
                    themeList = new EntityThemeQuery(themeClass, selectedNames).findAll(LoadMode.LIST);
                }
                if (themeList != null && themeList.size() > 0) {
                    for (Entity entity : themeList) {
                        // Hit data stays null when no prior filter was given, so each entry is
                        // then created without earlier selections.
                        Collection<String> hitCollection = null;
                        String hitSummary = null;
                        if (themeFilter != null) {
                            hitCollection = themeFilter.getThemeIds(entity.getName());
                            hitSummary = themeFilter.getThemeTitle(entity.getName());
                        }
                        themes.add(FilterEntry.create(entity, hitCollection, hitSummary));
                    }
                }
                return Boolean.TRUE;
            }
            catch (Exception e) {
                // The exception is returned rather than thrown so that onPostExecute can log it on
                // the UI thread.
                return e;
            }
        }

        protected void onPostExecute(Object result) {
            if (result instanceof Exception) {
                AppLog.logError(ThemeFilterDialog.class, (Exception) result);
                // The dialog stays on the progress page after a failure; making it cancelable is
                // the only way out, because onCreate disabled cancelling.
                setCancelable(true);
            }
            else if (result instanceof Boolean && result.equals(Boolean.TRUE)) {
                ThemeViewFactory factory = new ThemeViewFactory();
                LayoutInflater inflater = (LayoutInflater) EyeGuideCFApp.getInstance().getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Clearing first makes a reload replace the previous rows instead of appending to
                // them.
                mainPageLayout.removeAllViews();
                themeViews = new ArrayList<ThemeHolder>();
                textFilters.clear();
                checkFilters.clear();
                for (FilterEntry entry : themes) {
                    addThemeItem(factory, inflater, entry);
                }
                if (themeFilter != null) {
                    // Each column filter gets a text row whose hint comes from the string resource
                    // named by the map key, and whose initial text is the criterion's value.
                    for (Map.Entry<Integer, Criterion> entry : themeFilter.getColFilters()) {
                        FilterTextHolder filterHolder = addTextFilter(factory, inflater,
                                EyeGuideCFApp.getInstance().getString(entry.getKey().intValue()), entry.getValue().getValue());
                        filterHolder.setSelection(entry);
                        textFilters.add(filterHolder);
                    }
                    for (FilterOptionItem option : themeFilter.getFlagFilters()) {
                        ThemeCheckHolder checkHolder = addCheckFilter(factory, inflater, option.getId(), option.isSelected());
                        checkFilters.add(checkHolder);
                    }
                }
                // With a target filter, the main page is built but skipped: the dialog goes
                // straight to the sublist of the single root, themes.get(0).
                if (targetFilter != null) {
                    showPage(Page.PROGRESS);
                    new SublistLoadTask(themes.get(0), themeClass).execute();
                }
                else {
                    showPage(Page.MAIN);
                }
                TypefaceHelper.applyTypeface(mainPage);
            }
        }
    }

    /**
     * Loads the children of one FilterEntry in the background and shows them on the sublist page.
     * A new instance is created for every navigation step.
     */
    private final class SublistLoadTask extends AsyncTask {

        private FilterEntry theme;
        private Class themeClass;

        SublistLoadTask(FilterEntry theme, Class themeClass) {
            this.theme = theme;
            this.themeClass = themeClass;
        }

        protected Object doInBackground(Object... params) {
            return loadSublist(params);
        }

        protected void onPostExecute(Object result) {
            showSublist((List<Entity>) result);
        }

        protected List<Entity> loadSublist(Object... params) {
            // The double cast adapts the list that buildChildren returns to List<Entity>; the
            // excluded names and the source filter are passed through to limit the children.
            return (List<Entity>) (List) theme.buildChildren(selectedNames, sourceFilter, themeClass);
        }

        /**
         * The parameter shadows the dialog's themes field. It holds only the children being shown,
         * and the reset button keeps them as its tag for onClick.
         */
        protected void showSublist(List<Entity> themes) {
            resetButton.setTag(themes);
            ThemeViewFactory factory = new ThemeViewFactory();
            // Setting the dialog as listener makes onViewBound attach it to every CheckHolder in
            // the list, so check changes pass through onCheckChange.
            factory.setListener(ThemeFilterDialog.this);
            subThemesList.setAdapter(new SectionAdapter(factory, themes, 1));
            subThemesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (parent.getItemAtPosition(position) instanceof FilterEntry) {
                        FilterEntry entry = (FilterEntry) parent.getItemAtPosition(position);
                        // themes with flag 512 have sub-themes: descend into them
                        if (entry.getTheme().hasFlag(512)) {
                            showPage(Page.PROGRESS);
                            // The parent currently listed is pushed, not the entry being opened,
                            // so the Ok/Back button can pop it and reload the level above.
                            navigationStack.push(theme);
                            new SublistLoadTask(entry, themeClass).execute();
                        }
                        else {
                            // The limit is checked only when selecting; deselecting is always
                            // allowed. Example: with maxAnswers 5, 4 answers already selected and
                            // a flattened list of 2, countAnswers gives 6 and the toggle is
                            // refused.
                            if (!entry.selected && maxAnswers > 0) {
                                List<String> childList = FilterState.flattenTree(entry.getTheme());
                                if (countAnswers(childList) > maxAnswers) {
                                    showMaxAnswersToast();
                                    return;
                                }

                            }

                            // Toggling the flag is enough, because the adapter redraws the rows
                            // from the entries' selected state.
                            entry.selected = !entry.selected;
                            BaseAdapter adapter = (BaseAdapter) parent.getAdapter();
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
            // The typeface is applied again because the list rows are created new for each
            // sublist.
            TypefaceHelper.applyTypeface(sublistPage);
            showPage(Page.SUBLIST);
        }
    }

    /**
     * Holders for the column and flag filters, rebuilt on each main load and read by buildFilter.
     */
    private ArrayList<FilterTextHolder> textFilters;
    private ArrayList<ThemeCheckHolder> checkFilters;

    private Class themeClass;

    /**
     * Root theme entries; their child selections form the theme part of the result.
     */
    private ArrayList<FilterEntry> themes;

    /**
     * Holders of the root rows; they are refreshed whenever the main page is shown again, so their
     * summaries reflect sublist changes.
     */
    private ArrayList<ThemeHolder> themeViews;
    private Theme sourceFilter;
    private FilterState themeFilter;
    private List<String> selectedNames;
    private View progressPage;
    private View mainPage;
    private View sublistPage;
    private LinearLayout mainPageLayout;
    private IndexableListView subThemesList;
    private Button resetButton;
    private View buttonsLayout;
    private Button okButton;
    private Button cancelButton;
    private Page currentPage;
    /**
     * Parents of the sublist currently shown; it is empty while the first level under a root is
     * displayed.
     */
    private Stack<FilterEntry> navigationStack = new Stack<FilterEntry>();
    private ThemeSelectionListener listener;
    private Theme targetFilter;
    /**
     * Upper bound on selected answers across all themes. Zero or a negative value disables the
     * check.
     */
    private int maxAnswers;

    /**
     * Adds the candidate list's size to the selections already collected from every root entry.
     * The result is the count that would exist if the candidate were selected.
     */
    private int countAnswers(List<String> childList) {
        int size = childList.size();
        for (FilterEntry entry : themes) {
            List<String> answers = entry.collectChildSelections();
            if (answers != null && answers.size() > 0) {
                size += answers.size();
            }
        }
        return size;
    }

    private void showMaxAnswersToast() {
        String message = getContext().getString(R.string.mm_max_answers, maxAnswers);
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Called by a CheckHolder before it changes its state. The code returns false only when the
     * limit is active and the new keys would push the total above maxAnswers; a null keys list is
     * always accepted.
     */
    @Override
    public boolean onCheckChange(CheckHolder holder, List<String> keys) {
        if (maxAnswers > 0) {
            if (keys != null && countAnswers(keys) > maxAnswers) {
                showMaxAnswersToast();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onViewBound(BaseViewHolder holder, View view, Entity item) {
        if (holder instanceof CheckHolder) {
            ((CheckHolder) holder).setListener(this);
        }
    }

    /**
     * Create a theme filter for the given entity class and listener.
     * 
     * @param context the outer context
     * @param entityClass the class for the list of entity objects to be
     *            filtered
     * @param listener the listener for filter events
     * @param filter the filter criteria
     */
    public ThemeFilterDialog(Context context, Class entityClass, ThemeSelectionListener listener, FilterState filter) {
        super(context);
        init(entityClass, listener, filter);
    }

    public void setSourceFilter(Theme theme) {
        this.sourceFilter = theme;
    }

    /**
     * When set, the dialog opens directly on this theme's children and Ok on the first level
     * closes it.
     */
    public void setTargetFilter(Theme theme, int maxAnswers) {
        this.targetFilter = theme;
        this.maxAnswers = maxAnswers;
    }

    /**
     * The entity class of a given filter takes precedence over the argument. The filter's excluded
     * names are kept for queries and copied back into each built filter.
     */
    public void init(Class entityClass, ThemeSelectionListener listener, FilterState filter) {
        textFilters = new ArrayList<FilterTextHolder>();
        checkFilters = new ArrayList<ThemeCheckHolder>();
        if (filter != null && filter.getEntityClass() != null) {
            this.themeClass = filter.getEntityClass();
        }
        else {
            this.themeClass = entityClass;
        }
        this.listener = listener;
        this.themeFilter = filter;
        this.selectedNames = filter != null ? filter.getExcluded() : null;
    }

    private View pageView(Page page) {
        switch (page) {
        case PROGRESS:
            return progressPage;
        case MAIN:
            return mainPage;
        case SUBLIST:
            return sublistPage;
        default:
            return null;
        }
    }

    /**
     * Hides the other pages and adjusts the buttons, then shows the new page. On API 12 and later,
     * the main and sublist pages fade in over 500 ms, while the progress page appears at once.
     */
    private void showPage(Page newPage) {
        View newView = pageView(newPage);
        currentPage = newPage;
        switch (newPage) {
        case MAIN:
            // Cancelling is re-enabled only here, so the dialog can't be cancelled while the first
            // load runs.
            setCancelable(true);
            sublistPage.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.VISIBLE);
            progressPage.setVisibility(View.GONE);
            for (ThemeHolder themeHolder : themeViews) {
                themeHolder.refresh();
            }
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(EyeGuideCFApp.getInstance().getString(R.string.cancel_text));
            okButton.setText(EyeGuideCFApp.getInstance().getString(R.string.ok_text));
            // Detaching the adapter drops the sublist rows once the main page is visible again.
            subThemesList.setAdapter(null);
            break;
        case SUBLIST:
            mainPage.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.VISIBLE);
            progressPage.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            // Only the top level of a target-filter session shows Ok; every other sublist level
            // shows Back, matching what onClick does there.
            if (targetFilter != null && navigationStack.isEmpty()) {
                okButton.setText(EyeGuideCFApp.getInstance().getString(R.string.ok_text));
            }
            else {
                okButton.setText(EyeGuideCFApp.getInstance().getString(R.string.back_text));
            }
            break;
        case PROGRESS:
            mainPage.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.GONE);
            sublistPage.setVisibility(View.GONE);
            break;
        }
        if (android.os.Build.VERSION.SDK_INT >= 12 && currentPage != Page.PROGRESS) {
            newView.setVisibility(View.VISIBLE);
            newView.setAlpha(0);
            newView.animate().setDuration(500).alpha(1);
        }
        else {
            newView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the default display size, using getSize from API 13 and the older width and height
     * getters below that.
     */
    private Point getScreenSize() {
        Point screenSize = new Point();
        WindowManager windowManager = (WindowManager) EyeGuideCFApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= 13) {
            display.getSize(screenSize);
        }
        else {
            screenSize.set(display.getWidth(), display.getHeight());
        }
        return screenSize;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.dialog_theme_filter, null);
        setContentView(dialogView);
        progressPage = ViewUtils.findView(dialogView, R.id.dialog_theme_filter_progress_page);
        TypefaceHelper.applyTypeface(progressPage);
        mainPage = ViewUtils.findView(dialogView, R.id.dialog_theme_filter_main_page);
        TypefaceHelper.applyTypeface(mainPage);
        mainPageLayout = ViewUtils.findLinearLayout(dialogView, R.id.dialog_theme_filter_main_page_layout);
        sublistPage = ViewUtils.findView(dialogView, R.id.dialog_theme_filter_sublist_layout);
        TypefaceHelper.applyTypeface(sublistPage);
        subThemesList = (IndexableListView) ViewUtils.findView(dialogView, R.id.dialog_theme_filter_sub_themes_list);
        resetButton = ViewUtils.findButtonWithListener(dialogView, R.id.dialog_theme_filter_sublist_reset_button, this);
        buttonsLayout = ViewUtils.findView(dialogView, R.id.dialog_theme_filter_buttons);
        TypefaceHelper.applyTypeface(buttonsLayout);
        okButton = ViewUtils.findButtonWithListener(dialogView, R.id.dialog_theme_filter_button_ok, this);
        cancelButton = ViewUtils.findButtonWithListener(dialogView, R.id.dialog_theme_filter_button_cancel, this);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setTitle(EyeGuideCFApp.getInstance().getString(R.string.filter_text));
        getScreenSize();
    }

    @Override
    public void onStart() {
        super.onStart();
        showPage(Page.PROGRESS);
        EyeGuideCFApp.getInstance().executeTask(new MainLoadTask(), new Object[0]);
    }

    /**
     * Gives the row the platform's pressed-state background: API 11 and later resolve the
     * attribute to a resource id, while older versions read the drawable and recycle the
     * TypedArray.
     */
    private void applyClickableBackground(View view) {
        if (Build.VERSION.SDK_INT >= 11) {
            TypedValue outValue = new TypedValue();
            EyeGuideCFApp.getInstance().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            view.setBackgroundResource(outValue.resourceId);
        }
        else {
            int[] attrs = new int[] { android.R.attr.selectableItemBackground };
            TypedArray ta = EyeGuideCFApp.getInstance().getTheme().obtainStyledAttributes(attrs);
            Drawable selectableItemBackgroundDrawable = ta.getDrawable(0);
            ta.recycle();
            view.setBackgroundDrawable(selectableItemBackgroundDrawable);
        }
    }

    private void addDivider(LayoutInflater inflater) {
        View divider = inflater.inflate(R.layout.list_item_divider, null);
        mainPageLayout.addView(divider);
    }

    /**
     * The entry is stored as the view's tag, so the click listener opens the sublist of the row
     * that was actually tapped.
     */
    private void addThemeItem(ThemeViewFactory factory, LayoutInflater inflater, FilterEntry entry) {
        View view = inflater.inflate(R.layout.list_item_theme_info, null);
        view.setTag(entry);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPage(Page.PROGRESS);
                new SublistLoadTask((FilterEntry) v.getTag(), themeClass).execute();
            }
        });
        ThemeHolder themeHolder = (ThemeHolder) factory.getView(entry, view, null);
        themeViews.add(themeHolder);
        applyClickableBackground(view);
        mainPageLayout.addView(view);
        addDivider(inflater);
    }

    private FilterTextHolder addTextFilter(ThemeViewFactory factory, LayoutInflater inflater, String hint, String value) {
        View view = inflater.inflate(R.layout.list_item_filter_text_input, null);
        TextFilterItem item = new TextFilterItem(hint, value);
        FilterTextHolder holder = (FilterTextHolder) factory.getView(item, view, null);
        applyClickableBackground(view);
        mainPageLayout.addView(view);
        addDivider(inflater);
        return holder;
    }

    private ThemeCheckHolder addCheckFilter(ThemeViewFactory factory, LayoutInflater inflater, String text, boolean checked) {
        View view = inflater.inflate(R.layout.list_item_theme_check, null);
        FilterOptionItem item = new FilterOptionItem(text, checked);
        ThemeCheckHolder checkHolder = (ThemeCheckHolder) factory.getView(item, view, null);
        applyClickableBackground(view);
        mainPageLayout.addView(view);
        addDivider(inflater);
        return checkHolder;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(okButton)) {
            switch (currentPage) {
            case MAIN:
                dismiss();
                if (listener != null) {
                    listener.onFilterSelected(buildFilter());
                }
                break;
            case SUBLIST:
                if (!navigationStack.isEmpty()) {
                    // Popping loads the parent's children without showing the progress page first.
                    FilterEntry theme = navigationStack.pop();
                    new SublistLoadTask(theme, themeClass).execute();
                }
                else {
                    if (targetFilter != null) {
                        dismiss();
                        if (listener != null) {
                            listener.onFilterSelected(buildFilter());
                        }
                    }
                    else {
                        showPage(Page.MAIN);
                    }
                }
                break;
            }
        }
        else if (v.equals(resetButton) && sublistPage.getVisibility() == View.VISIBLE) {
            // reset the selection in the sublist
            @SuppressWarnings({ "unchecked", "unused" })
            ArrayList<FilterEntry> children = (ArrayList<FilterEntry>) resetButton.getTag();
            // Clears every child shown in the current sublist and then redraws the list.
            for (FilterEntry child : children) {
                child.clearSelection();
                BaseAdapter adapter = (BaseAdapter) subThemesList.getAdapter();
                adapter.notifyDataSetChanged();
            }
        }
        else if (v.equals(cancelButton)) {
            cancel();
        }
    }

    /**
     * Return the current configuration of this dialog.
     * 
     * @return the current configuration
     */
    public FilterState buildFilter() {
        FilterState filter = new FilterState();
        filter.setEntityClass(themeClass);
        for (FilterEntry themeEntry : themes) {
            List<String> selection = themeEntry.collectChildSelections();
            if (selection != null && selection.size() > 0) {
                filter.putTheme(themeEntry.getName(), selection, themeEntry.getHitSummary());
            }
        }
        for (FilterTextHolder textHolder : textFilters) {
            Map.Entry<Integer, Criterion> selection = textHolder.getSelection();
            Criterion criterion = selection.getValue();
            // The criterion held by the text holder receives the current text before it is added
            // under its column key.
            criterion.setValue(textHolder.getItem().text);
            filter.addColFilter(selection.getKey().intValue(), criterion);
        }
        for (ThemeCheckHolder checkHolder : checkFilters) {
            filter.addFlagFilter(checkHolder.item.getId(), checkHolder.item.isSelected());
        }
        if (selectedNames != null) {
            for (String selected : selectedNames) {
                filter.addExcluded(selected);
            }
        }
        // When a prior filter was given, its entity class replaces the themeClass set above.
        if (themeFilter != null) {
            filter.setEntityClass(themeFilter.getEntityClass());
        }
        return filter;
    }

}
