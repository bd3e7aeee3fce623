/*
 * Binds a TextFilterItem to a row with a title and an auto-complete text box, keeping the item's
 * text in step with what the user types. bind must run before typing has any effect: until then
 * item is null and edits are dropped. setSelection is a separate step that stores a column
 * criterion and fills the suggestion list from the exhibitor or job queries, depending on the
 * criterion's table.
 */
package de.teldatix.android.eyeguidecf.guide2015.filter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.guide2015.exhibitor.ExhibitorBaseQuery;
import de.teldatix.android.eyeguidecf.guide2015.jobs.JobQueries;
import de.teldatix.android.eyeguidecf.guide2015.model2.Criterion;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.BaseViewHolder;

import java.util.ArrayList;
import java.util.Map;

/**
 * A text item filter solely text search
 */
final class FilterTextHolder extends BaseViewHolder implements TextWatcher {

  final TextView titleView;

  private final AutoCompleteTextView textInput;

  TextFilterItem item;

  Map.Entry<Integer, Criterion> selection;

  public FilterTextHolder(final View view) {
    super(view, 1);
    titleView = ViewUtils.findTextView(view, R.id.list_item_filter_text_input_title);
    textInput = ViewUtils.findAutoCompleteTextViewWithWatcher(view, R.id.list_item_filter_text_input_text, this);
    // A tap anywhere on the row moves focus into the text box.
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        textInput.requestFocus();
      }
    });
    item = null;
  }

  @Override
  protected void load(final Entity item) {}

  @Override
  public void bind(final Entity item) {
    // The item is assigned before setText below, so the watcher fired by setText writes the same
    // text back into this item rather than into the previously bound one.
    this.item = (TextFilterItem) item;
    titleView.setText(this.item.getName());
    textInput.setText(this.item.getText());
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {}

  /**
   * Every edit is copied into the item, so the item always holds the current text without a
   * separate save step.
   */
  @Override
  public void afterTextChanged(Editable s) {
    if (item != null) {
      item.setText(s.toString());
    }
  }

  public TextFilterItem getItem() {
    return item;
  }

  /**
   * The table name picks the source: "FIRMEN" asks the exhibitor query for values of the
   * criterion's column, "JOBS" asks the job query; any other table keeps the empty list, so no
   * suggestions appear.
   */
  public void setSelection(Map.Entry<Integer, Criterion> selection) {
    this.selection = selection;
    ArrayList<String> suggestions = new ArrayList<>();
    if (selection.getValue().getTable().equals("FIRMEN")) {
      suggestions = new ExhibitorBaseQuery().tableColumns(selection.getValue().getColumn());
    } else if (selection.getValue().getTable().equals("JOBS")) {
      suggestions = new JobQueries().queryIds(selection.getValue().getColumn());
    }
    // A new adapter is built on each call, replacing the suggestions of any earlier selection.
    final ArrayAdapter<String> adapter = new ArrayAdapter<>(itemView.getContext(),
        android.R.layout.simple_dropdown_item_1line, suggestions);
    textInput.setAdapter(adapter);
  }

  public Map.Entry<Integer, Criterion> getSelection() {
    return selection;
  }
}
