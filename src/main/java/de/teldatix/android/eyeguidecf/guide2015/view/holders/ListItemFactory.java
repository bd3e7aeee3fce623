/*
 * Contract between list adapters and row factories: entity to view type, view type to layout, and
 * the binding that returns a holder. It also gives a listener that is told of each bound row, and
 * a test for separator types.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.holders;

import android.view.View;
import android.view.ViewGroup;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;

public interface ListItemFactory {

    public interface Listener {

        public void onViewBound(BaseViewHolder holder, View view, Entity entity);

    }

    public abstract int getViewType(Entity entity);

    public abstract int getViewTypeCount();

    public abstract int getLayoutRes(int viewType);

    public abstract BaseViewHolder getView(Entity entity, View convertView,
                                           ViewGroup parent);

    public abstract void setListener(Listener listener);

    public abstract boolean isSeparatorType(int viewType);

}
