/*
 * Shows a search suggestion word with a result count line; the holder has no image, so load does
 * nothing.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.holders;

import android.view.View;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.data.model.search.SearchWord;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;

public class SearchSuggestionHolder extends BaseViewHolder {
    final TextView title;
    final TextView info;


    public SearchSuggestionHolder(View view) {
        // The 7 is passed to the base holder unchanged.
        super(view, 7);
        this.title = ViewUtils.findTextView(view, R.id.list_item_search_suggestion_text);
        this.info = ViewUtils.findTextView(view, R.id.list_item_search_suggestion_info);
    }

    @Override
    protected void load(Entity entity) {
    }

    @Override
    public void bind(Entity entity) {
        SearchWord sw = (SearchWord)entity;
        this.title.setText(sw.getWord());
        // A count of 12 shows "12 " followed by the search_num_results string, while zero or less
        // shows empty text. setText is used instead of bindText, so the info view stays visible
        // when empty. A null count would throw on intValue.
        String info = sw.getNumDistinct().intValue()>0?sw.getNumDistinct().toString()+" "+ EyeGuideCFApp.getInstance().getString(R.string.search_num_results):"";
        this.info.setText(info);
    }
}
