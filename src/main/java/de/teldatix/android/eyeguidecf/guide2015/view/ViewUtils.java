/*
 * Static helpers that look up a child by id and cast it to a widget type; the With variants also
 * attach the given watcher or listener before returning it. A view of another type throws
 * ClassCastException. An id that is not found gives null: the plain finders return it, but the
 * With variants throw NullPointerException when attaching.
 */
package de.teldatix.android.eyeguidecf.guide2015.view;

import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.views.CircleImageView;

public final class ViewUtils {

  /**
   * Every other finder ends up here, so this is the only place the lookup happens.
   */
  public static View findView(final View frameView, final int id) {
    return frameView.findViewById(id);
  }

  public static ImageView findImageView(final View frameView, final int id) {
    return (ImageView) findView(frameView, id);
  }

  public static CircleImageView findCircleImageView(final View frameView, final int id) {
    return (CircleImageView) findView(frameView, id);
  }

  public static TextView findTextView(final View frameView, final int id) {
    return (TextView) findView(frameView, id);
  }

  public static LinearLayout findLinearLayout(final View frameView, final int id) {
    return (LinearLayout) findView(frameView, id);
  }

  public static FrameLayout findFrameLayout(final View frameView, final int id) {
    return (FrameLayout) findView(frameView, id);
  }

  public static EditText findEditText(final View frameView, final int id) {
    return (EditText) findView(frameView, id);
  }

  /**
   * The watcher is added, not set, so calling this twice on one view leaves two watchers.
   */
  public static EditText findEditTextWithWatcher(final View frameView, final int id,
      final TextWatcher watcher) {
    final EditText editText = (EditText) findView(frameView, id);
    editText.addTextChangedListener(watcher);
    return editText;
  }

  public static AutoCompleteTextView findAutoCompleteTextViewWithWatcher(final View frameView,
      final int id, final TextWatcher watcher) {
    final AutoCompleteTextView editText = (AutoCompleteTextView) findView(frameView, id);
    editText.addTextChangedListener(watcher);
    return editText;
  }

  public static CheckBox findCheckBox(final View frameView, final int id) {
    return (CheckBox) findView(frameView, id);
  }

  /**
   * setOnCheckedChangeListener replaces any listener already set on the box.
   */
  public static CheckBox findCheckBoxWithListener(final View frameView, final int id,
      final CompoundButton.OnCheckedChangeListener listener) {
    final CheckBox checkBox = findCheckBox(frameView, id);
    checkBox.setOnCheckedChangeListener(listener);
    return checkBox;
  }

  public static Button findButton(final View frameView, final int id) {
    return (Button) findView(frameView, id);
  }

  public static Button findButtonWithListener(final View frameView, final int id,
      final View.OnClickListener listener) {
    final Button button = findButton(frameView, id);
    button.setOnClickListener(listener);
    return button;
  }
}
