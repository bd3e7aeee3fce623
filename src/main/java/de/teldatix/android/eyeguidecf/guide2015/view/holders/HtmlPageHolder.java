/*
 * Shows an entry's title as a single text row and swaps the mode icon for a right arrow whenever
 * reordering is not in progress; this holder loads nothing lazily.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.holders;

import android.view.View;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.guide2015.entries.Entry;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;

public final class HtmlPageHolder extends FavoritableViewHolder
{
  final TextView text;

  public HtmlPageHolder(View itemView)
  {
    // The 8 is passed to the base holder unchanged.
    super(itemView, 8);
    this.text = ViewUtils.findTextView(itemView, R.id.list_item_html_page_text);
  }

  @Override protected void load(Entity ent)
  {
  }

  @Override public void bind(Entity entity)
  {
    final Entry e = (Entry) entity;

    // The arrow is only set outside reorder mode, so while reordering the mode image keeps
    // whatever the base holder gave it.
    if(!isReorderActive()) {
      modeImage.setImageResource(R.drawable.arrow_right);
    }
    this.text.setText(e.getTitle());
  }
}
