/*
 * Callback that receives the touched list row view and its motion event.
 */
package de.teldatix.android.eyeguidecf.guide2015.adapter;

import android.view.MotionEvent;
import android.view.View;

public interface ItemTouchListener {
    void onItemTouch(View item, MotionEvent event);
}
