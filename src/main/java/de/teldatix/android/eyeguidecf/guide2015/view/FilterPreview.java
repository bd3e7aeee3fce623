package de.teldatix.android.eyeguidecf.guide2015.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.model2.Criterion;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.ThemeQuery;
import de.teldatix.android.eyeguidecf.guide2015.filter.FilterOptionItem;

import java.util.Map;

/**
 * Compact summary of a FilterState: shows the default item layout when the filter is empty,
 * otherwise one label per active theme, column criterion and selected flag.
 */
public final class FilterPreview extends LinearLayout {
    FilterState currentFilter;
    FilterActionHandler actionHandler;

    View itemsLayout;
    LinearLayout itemsContainer;
    View defaultItemLayout;

    final OnClickListener addClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actionHandler != null) {
                actionHandler.onFilterAdd(FilterPreview.this.currentFilter);
            }
        }
    };

    /**
     * Reset notifies the handler first, so it still receives the filter before it is dropped;
     * getCurrentFilter() returns null afterwards.
     */
    final OnClickListener resetClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actionHandler != null) {
                actionHandler.onFilterReset(currentFilter);
            }
            currentFilter = null;
            itemsLayout.setVisibility(GONE);
            defaultItemLayout.setVisibility(VISIBLE);
        }
    };

    public FilterPreview(Context context) {
        super(context);
        initViews();
    }

    public FilterPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        this.currentFilter = null;
        this.actionHandler = null;

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.view_filter_preview, this);
        // The whole preview acts as the add button, as do the add image and every item label.
        content.setOnClickListener(addClickListener);

        // selectableItemBackground is resolved from the application theme only on API 11 and
        // later; older versions keep the layout's own background.
        if (Build.VERSION.SDK_INT >= 11) {
            TypedValue outValue = new TypedValue();
            EyeGuideCFApp.getInstance().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            content.setBackgroundResource(outValue.resourceId);
        }

        ViewUtils.findView(content, R.id.view_filter_preview_add_image)
                .setOnClickListener(addClickListener);
        ViewUtils.findView(content, R.id.view_filter_preview_reset_image)
                .setOnClickListener(resetClickListener);

        this.defaultItemLayout = ViewUtils.findView(content, R.id.view_filter_preview_default_item_layout);
        this.itemsLayout = ViewUtils.findView(content, R.id.view_filter_preview_items_layout);
        this.itemsLayout.setVisibility(GONE);
        this.itemsContainer = ViewUtils.findLinearLayout(content, R.id.view_filter_preview_items_container);
    }

    /**
     * Margins are in pixels, since setMargins takes pixel values.
     */
    TextView createItemView(String optionLabel) {
        TextView v = new TextView(getContext());
        v.setText(optionLabel);
        v.setTextColor(ContextCompat.c(getContext(), R.color.primary_color));
        v.setTypeface(Typeface.DEFAULT_BOLD);
        LayoutParams vLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        vLP.setMargins(10, 0, 10, 0);
        vLP.gravity = Gravity.CENTER_VERTICAL;
        v.setLayoutParams(vLP);
        v.setOnClickListener(addClickListener);
        return v;
    }

    public void setFilterPreviewActionHandler(FilterActionHandler previewActionHandler) {
        this.actionHandler = previewActionHandler;
    }

    /**
     * Removes every child except the last one, which stays in place; new labels are always
     * inserted in front of it.
     */
    void clearItems() {
        int viewCount = itemsContainer.getChildCount();
        if (viewCount <= 1) {
            return;
        }

        itemsContainer.removeViews(0, viewCount - 1);
    }

    /**
     * f must not be null, because isEmpty() is called on it directly.
     */
    public void setFilter(FilterState f) {
        this.currentFilter = f;

        clearItems();

        if (this.currentFilter.isEmpty()) {
            itemsLayout.setVisibility(GONE);
            defaultItemLayout.setVisibility(VISIBLE);
        } else {
            itemsLayout.setVisibility(VISIBLE);
            defaultItemLayout.setVisibility(GONE);

            // Each label is added at index 0, so the shown order is reversed: flags come first,
            // then column criteria, then themes, each group in reverse of its iteration order.
            // Themes with an empty name are skipped.
            for (String themeName : this.currentFilter.getThemeNames()) {
                if (TextUtils.isEmpty(themeName)) {
                    continue;
                }
                int themeIdCount = this.currentFilter.getThemeIdCount(themeName);
                // A theme with several ids shows its name and the count, e.g. "Name (3)". A single
                // id is looked up and shown by the theme's getName9(); if the query returns null,
                // no label is added.
                if (themeIdCount > 1) {
                    itemsContainer.addView(createItemView(themeName + " (" + Integer.toString(themeIdCount) + ")"), 0);
                } else {
                    // With a count of 1, the first element of the id set is the only one.
                    String themeId = (String) this.currentFilter.getThemeIds(themeName).toArray()[0];
                    Theme theme = (Theme) new ThemeQuery().find(LoadMode.LIST, themeId);
                    if (theme != null) {
                        itemsContainer.addView(createItemView(theme.getName9()), 0);
                    }
                }
            }

            for (Map.Entry<Integer, Criterion> crit : this.currentFilter.getColFilters()) {
                // Criteria with an empty value are skipped. The label is the string resource named
                // by the key, followed by the value in parentheses.
                if (!TextUtils.isEmpty(crit.getValue().getValue())) {
                    itemsContainer.addView(createItemView(getResources().getString(crit.getKey()) + " (" + crit.getValue().getValue() + ")"), 0);
                }
            }

            for (FilterOptionItem item : this.currentFilter.getFlagFilters()) {
                if (item.isSelected()) {
                    itemsContainer.addView(createItemView(item.getShortLabel()), 0);
                }
            }
        }
    }

    public FilterState getCurrentFilter() {
        return this.currentFilter;
    }


    //### interfaces ###
    public interface FilterActionHandler {
        void onFilterReset(FilterState filter);

        void onFilterAdd(FilterState filter);
    }
}
