/*
 * Shows a FilterOptionItem as a row with a label and a checkbox, where the item's selected flag is
 * the state that counts. A tap on the row toggles the checkbox, and the checkbox change handler
 * then writes the new state into the item and sets the label bold when selected.
 */
package de.teldatix.android.eyeguidecf.guide2015.filter;

import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.BaseViewHolder;

public class ThemeCheckHolder extends BaseViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

  final TextView titleView;

  final CheckBox checkBox;

  FilterOptionItem item;

  /**
   * Set only while bind restores the checkbox, so that restoring the state does not run the change
   * handler.
   */
  private boolean ignoreEvents = false;

  public ThemeCheckHolder(final View view) {
    super(view, 3);
    titleView = ViewUtils.findTextView(view, R.id.list_item_theme_check_text);
    checkBox = ViewUtils.findCheckBoxWithListener(view, R.id.list_item_theme_check_box,
        this);
    item = null;
    view.setOnClickListener(this);
  }

  @Override
  protected void load(final Entity item) {}

  @Override
  public void bind(final Entity item) {
    this.item = (FilterOptionItem) item;
    titleView.setText(this.item.getName());
    updateTypeface();

    ignoreEvents = true;
    checkBox.setChecked(this.item.isSelected());
    ignoreEvents = false;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (!ignoreEvents) {
      item.setSelected(isChecked);
      updateTypeface();
    }
  }

  @Override
  public void onClick(View v) {
    // Toggles through the checkbox rather than the item, so onCheckedChanged updates the item and
    // the typeface in one place.
    checkBox.setChecked(!item.isSelected());
  }

  private void updateTypeface() {
    titleView.setTypeface(item.isSelected() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
  }
}
