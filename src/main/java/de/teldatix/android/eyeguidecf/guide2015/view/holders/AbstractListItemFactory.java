/*
 * Turns an entity into a bound row holder for list adapters. getView maps the entity to a view
 * type and inflates that type's layout only when no view is offered for reuse. It then asks the
 * subclass for a holder, lets an optional listener see it, and binds it. The layout inflater sits
 * in a static field shared by every factory and is fetched from the application context the first
 * time it is needed.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.holders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.util.TypefaceHelper;

public abstract class AbstractListItemFactory implements ListItemFactory {

    protected static LayoutInflater inflater = null;
    protected ListItemFactory.Listener listener = null;

    protected static View inflate(final int layout, final ViewGroup parent) {
        if (AbstractListItemFactory.inflater == null) {
            AbstractListItemFactory.inflater = (LayoutInflater) EyeGuideCFApp.getInstance().getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return AbstractListItemFactory.inflater.inflate(layout, parent, false);
    }

    @Override
    public void setListener(final ListItemFactory.Listener listener) {
        this.listener = listener;
    }

    @Override
    public BaseViewHolder getView(final Entity entity, final View convertView,
                                  final ViewGroup parent) {

        final int viewType = getViewType(entity);
        // -1 is what getViewType returns for an entity it does not map, so an unknown type fails
        // here before any layout is inflated.
        if (viewType == -1) {
            throw new RuntimeException("Undefined entity type " + entity.getClass().toString());
        }
        View v = convertView;

        if (v == null) {
            int layout = getLayoutRes(viewType);
            v = AbstractListItemFactory.inflate(layout, parent);
            TypefaceHelper.applyTypeface(v);
        }

        // Runs for reused views too, where the subclass may hand back a holder already stored on
        // the view.
        BaseViewHolder item = createHolder(viewType, v);

        if (item == null) {
            throw new RuntimeException("item is null probably Undefined entity type");
        }

        if (listener != null) {
            listener.onViewBound(item, v, entity);
        }
        // Dropping the pending image before bind keeps a slow load, started for the row's previous
        // entity, from being applied after the row shows another one.
        item.clearPendingImage();
        item.bind(entity);

        return item;
    }

    protected abstract BaseViewHolder createHolder(final int viewType, final View itemView);

}
