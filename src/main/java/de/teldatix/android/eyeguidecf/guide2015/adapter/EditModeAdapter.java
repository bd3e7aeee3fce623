/*
 * List adapter contract for switching a drag-to-reorder edit mode on and off and for swapping two
 * item positions.
 */
package de.teldatix.android.eyeguidecf.guide2015.adapter;

import android.widget.ListAdapter;

public interface EditModeAdapter extends ListAdapter {
    void stopEditMode();
    void startEditMode(ItemTouchListener touchListener);
    boolean swapItems(int itemPositionFirst, int itemPositionLast);
}
