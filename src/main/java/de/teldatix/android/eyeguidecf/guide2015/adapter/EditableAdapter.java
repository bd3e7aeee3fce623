/*
 * Extends the section adapter with an edit mode in which reorderable rows pass their touches to an
 * outside listener and items can be swapped. startEditMode stores that listener and sets the flag.
 * The refresh that follows makes rows rebind, and onViewBound then turns reordering on or off for
 * each row. onItemTouch passes touches on only while the flag is set. Item ids come from a
 * uuid-to-position map built once in the constructor, so an id stays with its item across swaps.
 */
package de.teldatix.android.eyeguidecf.guide2015.adapter;

import android.view.MotionEvent;
import android.view.View;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.view.ListCell;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.BaseViewHolder;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.FavoritableViewHolder;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.ListItemFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class EditableAdapter extends SectionAdapter implements ListItemFactory.Listener, ItemTouchListener, EditModeAdapter {

    /**
     * Package-visible flag read by onViewBound and onItemTouch; it starts false.
     */
    boolean editMode;

    private HashMap<String, Integer> positionById;
    private ItemTouchListener touchListener;

    public EditableAdapter(final ListItemFactory viewFactory, final ArrayList<Entity> items, int typeCount, final ListCell[] sections, final Integer[] sectionPositions) {
        super(viewFactory, items, typeCount, sections, sectionPositions);
        // Registering as the factory's listener is what routes row binding into onViewBound.
        this.viewFactory.setListener(this);
        this.positionById = new HashMap<>();
        for (int position = 0; position < items.size(); position++) {
            // If two items share a uuid, the later position wins, so both report the same id.
            this.positionById.put(itemKey(items.get(position)), position);
        }
        this.editMode = false;
    }

    @Override
    public long getItemId(int position) {
        // The bound comes from the map's size, not the list's; the two sizes are equal unless
        // uuids repeat.
        if (position < 0 || position >= this.positionById.size()) {
            return -1;
        }
        Entity item = (Entity) getItem(position);
        // Returns the position the item had at construction. For example, an item built at 2 and
        // later swapped to 5 still reports id 2, which is why hasStableIds can return true.
        return this.positionById.get(itemKey(item));
    }

    private String itemKey(Entity item) {
        return item.getUuid();
    }

    private boolean isViewInEditMode(View view) {
        // The tag records whether reorder is already on for this possibly recycled view; a missing
        // tag counts as false.
        Object inEditMode = view.getTag(R.id.list_item_edit_mode);
        return inEditMode != null && (Boolean) inEditMode;
    }

    @Override
    public void startEditMode(ItemTouchListener touchListener) {
        this.touchListener = touchListener;
        this.editMode = true;
        // Refreshing the list makes the visible rows rebind, so their reorder state catches up
        // with the new flag.
        notifyDataSetChanged();
    }

    @Override
    public void stopEditMode() {
        this.editMode = false;
        // Rebinding after clearing the flag lets onViewBound turn reorder off on rows still tagged
        // as editing.
        notifyDataSetChanged();
    }

    @Override
    public void onItemTouch(View view, MotionEvent event) {
        // don't forward touches if edit mode is disabled
        if (!this.editMode) {
            return;
        }
        this.touchListener.onItemTouch(view, event);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Positions before the first section start map to section 0, as do all positions when
        // there are fewer than two section starts.
        if (this.sectionPositions == null || this.sectionPositions.length <= 1 || position < this.sectionPositions[0]) {
            return 0;
        }

        // Example with starts {0,5,9}: position 7 falls in [5,9) and gives 1, while position 12
        // matches no range and falls through to the last section, 2.
        for (int i = 0; i < this.sectionPositions.length - 1; i++) {
            if (position >= this.sectionPositions[i] && position < this.sectionPositions[i + 1]) {
                return i;
            }
        }
        return this.sectionPositions.length - 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean swapItems(int firstItemPosition, int lastItemPosition) {
        // Positions outside the list make List.get throw before anything is changed.
        Entity firstItem = this.items.get(firstItemPosition);
        Entity lastItem = this.items.get(lastItemPosition);

        // Separator rows are never moved; the list stays as it was and false tells the caller the
        // swap was refused.
        if (this.viewFactory.isSeparatorType(this.viewFactory.getViewType(firstItem)) || this.viewFactory.isSeparatorType(this.viewFactory.getViewType(lastItem))) {
            return false;
        }

        this.items.set(firstItemPosition, lastItem);
        this.items.set(lastItemPosition, firstItem);

        notifyDataSetChanged();

        return true;
    }

    @Override
    public void onViewBound(BaseViewHolder holder, View view, Entity item) {
        if (holder instanceof FavoritableViewHolder) {
            // Changing state only when the tag disagrees with the mode keeps a row from being
            // enabled or disabled again on every bind.
            if (this.editMode && !isViewInEditMode(view)) {
                view.setTag(R.id.list_item_edit_mode, true);
                ((FavoritableViewHolder) holder).enableReorder(this);
            } else if (!this.editMode && isViewInEditMode(view)) {
                view.setTag(R.id.list_item_edit_mode, false);
                ((FavoritableViewHolder) holder).disableReorder();
            }
        }
    }
}
