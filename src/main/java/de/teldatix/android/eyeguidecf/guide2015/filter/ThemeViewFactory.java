package de.teldatix.android.eyeguidecf.guide2015.filter;

import android.view.View;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.AbstractListItemFactory;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.BaseViewHolder;

/**
 * Factory which creates the {@link BaseViewHolder} instances for the entries
 * of the theme filter dialog. A created holder is stored as a tag on its
 * {@link View} and reused when the same view is bound again.
 */
final class ThemeViewFactory extends AbstractListItemFactory {

    /**
     * Create a factory for view holders.
     */
    public ThemeViewFactory() {
        super();
    }

    @Override
    public int getViewType(Entity item) {
        // Root entries show as theme info rows (type 0) and child entries as check rows (type 2).
        // Unknown items return -1.
        if (item instanceof FilterEntry) {
            return ((FilterEntry) item).isRoot() ? 0 : 2;
        }
        else if (item instanceof TextFilterItem) {
            return 1;
        }
        else if (item instanceof FilterOptionItem) {
            return 3;
        }
        return -1;
    }

    @Override
    protected BaseViewHolder createHolder(int type, View v) {
        int tagId = getTagId(type);
        BaseViewHolder holder = null;
        Object tagHolder = v.getTag(tagId);
        switch (type) {
        case 0:
            if (tagHolder != null && tagHolder instanceof ThemeHolder) {
                holder = (ThemeHolder) tagHolder;
            }
            else {
                holder = new ThemeHolder(v);
                v.setTag(tagId, holder);
            }
            break;
        case 1:
            if (tagHolder != null && tagHolder instanceof FilterTextHolder) {
                holder = (FilterTextHolder) tagHolder;
            }
            else {
                holder = new FilterTextHolder(v);
                v.setTag(tagId, holder);
            }
            break;
        case 2:
            if (tagHolder != null && tagHolder instanceof CheckHolder) {
                holder = (CheckHolder) tagHolder;
            }
            else {
                holder = new CheckHolder(v);
                v.setTag(tagId, holder);
            }
            break;
        case 3:
            if (tagHolder != null && tagHolder instanceof ThemeCheckHolder) {
                holder = (ThemeCheckHolder) tagHolder;
            }
            else {
                holder = new ThemeCheckHolder(v);
                v.setTag(tagId, holder);
            }
        }
        return holder;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the four types 0 to 3 returned by getViewType.
        return 4;
    }

    @Override
    public int getLayoutRes(int type) {
        // Types 2 and 3 share one check layout but use different holder classes.
        switch (type) {
        case 0:
            return R.layout.list_item_theme_info;
        case 1:
            return R.layout.list_item_filter_text_input;
        case 2:
            return R.layout.list_item_theme_check;
        case 3:
            return R.layout.list_item_theme_check;
        }
        return -1;
    }

    /**
     * Retrieve the tag key under which the view holder for the given view type
     * is stored on its view.
     * 
     * @param type the view type as returned by {@link #getViewType(Entity)}
     * @return the tag key for the view type, or -1 for an unknown type
     */
    public int getTagId(int type) {
        // Types 2 and 3 share one tag key. createHolder tells them apart by checking the class of
        // the stored holder before reusing it.
        switch (type) {
        case 0:
            return R.id.list_item_theme_info_tag_id;
        case 1:
            return R.id.list_item_edit_text_tag_id;
        case 2:
            return R.id.list_item_theme_check_tag_id;
        case 3:
            return R.id.list_item_theme_check_tag_id;
        }
        return -1;
    }

    @Override
    public boolean isSeparatorType(int type) {
        return false;
    }
}
