/*
 * Binds one checkbox row of the theme filter list to a FilterEntry and turns user toggles into
 * selection changes on that entry. bind fills in the title, hit count and check state, and tints
 * the box gray for a sub-selectable theme that is only partly selected. While bind sets the state,
 * the updating flag silences onCheckedChanged. A user toggle sends the theme's flattened id tree
 * to the optional CheckListener, which may veto it, and then writes it into the entry through
 * updateSelection.
 */
package de.teldatix.android.eyeguidecf.guide2015.filter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.BaseViewHolder;
import de.teldatix.android.eyeguidecf.util.TypefaceHelper;

import java.util.List;

final class CheckHolder extends BaseViewHolder implements CompoundButton.OnCheckedChangeListener {

    final TextView titleView;

    final CheckBox checkBox;

    final TextView countView;

    final ImageView modeImage;

    /**
     * Set by bind. onCheckedChanged reads it without a null check, so no toggle may reach this
     * holder before the first bind.
     */
    FilterEntry entry;

    private CheckListener listener;

    /**
     * True while the code itself changes the checkbox, so onCheckedChanged ignores those changes
     * instead of treating them as user input.
     */
    private boolean updating;

    private final int indentPx;

    private final int smallIndentPx;

    public CheckHolder(final View itemView) {
        super(itemView, 2);
        updating = false;
        titleView = ViewUtils.findTextView(itemView, R.id.list_item_theme_check_text);
        checkBox = ViewUtils.findCheckBoxWithListener(itemView, R.id.list_item_theme_check_box, this);
        countView = ViewUtils.findTextView(itemView, R.id.list_item_theme_check_count);
        modeImage = ViewUtils.findImageView(itemView, R.id.static_ui_element_list_item_mode_image);
        entry = null;

        final Resources r = itemView.getResources();
        indentPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, r.getDisplayMetrics());
        smallIndentPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, r.getDisplayMetrics());
    }

    public void setListener(final CheckListener listener) {
        this.listener = listener;
    }

    private void updateTypeface() {
        titleView.setTypeface(entry.selected ? TypefaceHelper.getBoldTypeface() : TypefaceHelper.getRegularTypeface());
    }

    @Override
    @SuppressLint("ResourceType")
    public void bind(final Entity entity) {
        entry = (FilterEntry) entity;
        titleView.setText(entry.getName());
        updateTypeface();

        // The count view is only touched when this config flag is on (default true); otherwise its
        // text is left as it was.
        if (EyeGuideCFApp.getInstance().getConfig().getBoolean("filterHitCountEnabled", true)) {
            // A count of 0 or below is shown as empty text.
            if (entry.hitCount > 0) {
                countView.setText(entry.hitCount + "");
            } else {
                countView.setText("");
            }
        }

        final List<String> childSelections;
        List<String> flattentree = null;
        boolean hasChildSelection = false;

        // flag 512: theme allows selecting its sub themes individually
        if (entry.getTheme().hasFlag(512)) {
            childSelections = entry.collectChildSelections();
            // A non-empty list of selected descendants makes the box show checked even when the
            // entry itself is not selected.
            hasChildSelection = childSelections != null && !childSelections.isEmpty();
            if (hasChildSelection) {
                flattentree = FilterState.flattenTree(entry.getTheme());
            }
            modeImage.setVisibility(View.VISIBLE);
            checkBox.setPadding(0, 0, 0, 0);
        } else {
            modeImage.setVisibility(View.GONE);
            checkBox.setPadding(0, 0, indentPx, 0);
            childSelections = null;
        }

        // Guards the programmatic setChecked so it does not re-enter onCheckedChanged and rewrite
        // the entry's selection.
        updating = true;
        checkBox.setChecked(entry.selected || hasChildSelection);
        updating = false;

        // Gray marks a partial selection. That covers descendants selected but not the entry, no
        // descendant selected at all (flattentree stays null), or a flattened tree with more ids
        // than the child selections plus the entry itself. Example: a tree of 4 ids with 2 child
        // selections gives 4 > 3, so gray. With 3 child selections and the entry selected, 4 > 4
        // is false, so the activated color. Rows without flag 512 always get the activated color.
        if (entry.getTheme().hasFlag(512) && (hasChildSelection && !entry.selected || childSelections == null
                || flattentree == null || flattentree.size() > childSelections.size() + 1)) {
            tintCheckBox(false);
        } else {
            tintCheckBox(true);
        }
    }

    private void tintCheckBox(boolean tint) {
        // setButtonTintList needs API 21, so older devices keep the default checkbox look.
        if (Build.VERSION.SDK_INT >= 21) {
            if (tint) {
                TypedArray a = checkBox.getContext().obtainStyledAttributes(new int[]{android.R.attr.colorControlActivated});
                int color = a.getColor(0, Color.GREEN);
                a.recycle();

                applyCheckBoxTint(checkBox, color);
            } else {
                applyCheckBoxTint(checkBox, Color.GRAY);
            }
        }
    }


    @Override
    protected void load(final Entity entity) {
    }

    /**
     * Gives the box the theme's colorControlNormal (gray if undefined) when it is enabled and
     * unchecked, and the given color when it is enabled and checked. Any failure is logged, not
     * thrown.
     */
    @TargetApi(21)
    public static void applyCheckBoxTint(@NonNull CheckBox checkBox, @ColorInt int color) {
        try {
            TypedArray a = checkBox.getContext().obtainStyledAttributes(new int[]{android.R.attr.colorControlNormal});
            int normal = a.getColor(0, Color.GRAY);
            a.recycle();

            ColorStateList csl = new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, // enabled, unchecked
                    new int[]{android.R.attr.state_enabled, android.R.attr.state_checked} // enabled, checked
            },
                    new int[]{normal, color}
            );

            checkBox.setButtonTintList(csl);
        } catch (Exception e) {
            AppLog.log(e);
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (!updating) {
            // On uncheck, tree stays null, which makes updateSelection clear the entry and its
            // children. On check, it holds the theme's flattened id tree, which updateSelection
            // matches against the entry and its children.
            List<String> tree = null;

            if (isChecked) {
                tree = FilterState.flattenTree(entry.getTheme());
            }

            if (listener != null) {
                // A false answer vetoes the change. The box is flipped back under the updating
                // guard, so the revert is not reported again and the entry stays unchanged.
                if (listener.onCheckChange(this, tree)) {
                    entry.updateSelection(tree);
                    if (isChecked)
                        tintCheckBox(true);
                    updateTypeface();
                } else {
                    updating = true;
                    toggleChecked();
                    updating = false;
                    return;
                }
            } else {
                entry.updateSelection(tree);
                if (isChecked)
                    tintCheckBox(true);
                updateTypeface();
            }

        }
    }

    public void toggleChecked() {
        checkBox.setChecked(!checkBox.isChecked());
    }

    /**
     * Returns true to accept a user toggle. changeTree is the theme's flattened ids on check and
     * null on uncheck.
     */
    interface CheckListener {
        boolean onCheckChange(final CheckHolder holder, final List<String> changeTree);
    }
}
