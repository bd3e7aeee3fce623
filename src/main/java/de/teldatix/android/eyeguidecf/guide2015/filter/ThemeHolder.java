/*
 * Binds a theme row that leads into a sub-filter, showing the entry's name and, when there is one,
 * its hit summary. A non-empty summary turns the arrow into a clickable reset icon that clears the
 * entry's whole selection and rebinds the row. Otherwise the arrow is a plain, non-clickable
 * pointer.
 */
package de.teldatix.android.eyeguidecf.guide2015.filter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.BaseViewHolder;

final class ThemeHolder extends BaseViewHolder implements View.OnClickListener {

    final TextView titleView;

    final TextView infoView;

    final ImageView arrowView;

    FilterEntry entry;

    public ThemeHolder(final View itemView) {
        super(itemView, 0);
        titleView = ViewUtils.findTextView(itemView, R.id.list_item_theme_ifno_text);
        infoView = ViewUtils.findTextView(itemView, R.id.list_item_theme_info_info_text);
        arrowView = ViewUtils.findImageView(itemView, R.id.list_item_theme_ifno_arrow_icon);
        entry = null;
    }

    @Override
    public void bind(final Entity entity) {
        entry = (FilterEntry) entity;
        titleView.setText(entry.getName());

        // May be null or empty; TextUtils.isEmpty covers both.
        final String summary = entry.getHitSummary();

        if (!TextUtils.isEmpty(summary)) {
            infoView.setText(summary);
            infoView.setVisibility(View.VISIBLE);
            arrowView.setOnClickListener(this);
            arrowView.setClickable(true);
            arrowView.setImageResource(R.drawable.reset);
        } else {
            infoView.setVisibility(View.GONE);
            infoView.setText("");
            arrowView.setImageResource(R.drawable.arrow_right);
            arrowView.setOnClickListener(null);
            arrowView.setClickable(false);
        }
    }

    @Override
    protected void load(final Entity entity) {
    }

    /**
     * Rebinds the current entry so the summary reflects selections changed elsewhere; does nothing
     * before the first bind.
     */
    public void refresh() {
        if (entry != null) {
            bind(entry);
        }
    }

    @Override
    public void onClick(final View view) {
        if (view.equals(arrowView)) {
            if (entry != null) {
                // Clears the selections and the stored summary, so the rebind finds an empty
                // summary and shows the plain arrow again.
                entry.clearSelection();
                bind(entry);
            }
        }
    }

}
