/*
 * Wraps one checkable option of the basic filter, identified by its key, with a full and a short
 * label looked up from string resources when the option is built. The key doubles as id and code,
 * and the selection flag is read and changed later by the view holder that shows the option.
 */
package de.teldatix.android.eyeguidecf.guide2015.filter;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.model2.BaseEntity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;

/**
 * A checkable option of the basic filter
 */

public class FilterOptionItem extends BaseEntity {

  final String key;
  final String label;
  final String mShortLabel;
  private boolean selected;

  public FilterOptionItem(final String key, final boolean checked) {
    this.key = key;
    int labelId = 0;
    int shortLabelId = 0;
    // Only "withPhoto" and "confirmedOnly" set resource ids; for any other key both ids stay 0 and
    // are passed to getString as they are.
    switch (key) {
      case "withPhoto":
        // The photo option uses the same string for both labels, so its short label equals its
        // full label.
        labelId = R.string.mm_with_photo;
        shortLabelId = R.string.mm_with_photo;
        break;

      case "confirmedOnly":
        labelId = R.string.mm_confirmed_only;
        shortLabelId = R.string.mm_confirmed_only_short;
        break;
    }
    label = EyeGuideCFApp.getInstance().getApplicationContext().getString(labelId);
    mShortLabel = EyeGuideCFApp.getInstance().getApplicationContext().getString(shortLabelId);
    selected = checked;
  }

  @Override
  public String getId() {
    return key;
  }

  @Override
  public String getCode() {
    return key;
  }

  @Override
  public String getName() {
    return label;
  }

  public String getShortLabel() {
    return mShortLabel;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selectedItem) {
    selected = selectedItem;
  }

  @Override
  public Entity copy() {
    return null;
  }
}
