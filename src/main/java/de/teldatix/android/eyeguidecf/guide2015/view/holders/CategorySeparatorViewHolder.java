/*
 * Binds a separator row that only shows the name of a SimpleEntity; it has no image, so load()
 * does nothing.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.holders;

import android.view.View;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.SimpleEntity;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;

public final class CategorySeparatorViewHolder extends BaseViewHolder {

    final TextView separatorText;

    public CategorySeparatorViewHolder(final View itemView) {
        super(itemView, 1);

        separatorText = ViewUtils.findTextView(itemView, R.id.list_item_category_separator_text);
    }

    @Override
    protected void load(final Entity entity) {
        /* nothing to load */
    }

    @Override
    public void bind(final Entity entity) {
        // The factory sends only SimpleEntity instances, which are view type 1, here, so the cast
        // holds for the entities it maps.
        SimpleEntity item = (SimpleEntity) entity;
        separatorText.setText(item.getName());
    }

}
