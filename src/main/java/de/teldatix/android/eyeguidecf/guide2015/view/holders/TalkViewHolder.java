/*
 * Binds a lecture entity into a talk list row: title, category text, a color strip, a date and
 * place subtitle, an optional event icon and a mode image chosen by entity type. bind casts to
 * Lecture, stores it in the inherited entity field, then fills each view in turn. load resolves
 * the same event icon file again and hands it to ListItemViews for loading. Whether the color
 * strip is shown is decided once per holder, at construction, from the app-wide talk-colors
 * setting.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.holders;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.lecture.CompanyAppointment;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.lecture.PrivateTalk;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;
import de.teldatix.android.eyeguidecf.util.AppUtils;

import java.io.File;

public final class TalkViewHolder extends FavoritableViewHolder {

	final TextView titleView;
	final TextView infoView;
	final TextView categoryView;
	final ImageView iconView;
	final View colorView;
	final int defaultIconResId; 

	public TalkViewHolder(View itemView) {
        // -1 means no default icon, since bind only uses defaultIconResId when it is above zero.
        this(itemView, -1);
    }
	
	public TalkViewHolder(View itemView, int defaultIconResId) {
		// 5 is the view type of this holder
		super(itemView, 5);
        
        titleView = ViewUtils.findTextView(itemView, R.id.list_item_talk_text);
        infoView = ViewUtils.findTextView(itemView, R.id.list_item_talk_info);
        categoryView = ViewUtils.findTextView(itemView, R.id.list_item_talk_kategorie_text);
        iconView = ViewUtils.findImageView(itemView, R.id.list_item_talk_icon);
        colorView = ViewUtils.findView(itemView, R.id.list_item_talk_color);
        
        // The strip is hidden only here, while bind still sets its background color on every call.
        if (!EyeGuideCFApp.getInstance().hasTalkColors()) {
        	this.colorView.setVisibility(View.GONE);
        }
        
        this.defaultIconResId = defaultIconResId;
        
    }

	/**
	 * Produces "date - place", where place is the location or, if that is empty, the display name.
	 * With neither, the text is just the formatted date range.
	 */
	private void bindSubtitle( Lecture t ) {
		String location;
		if (!TextUtils.isEmpty(t.getLocation())) {
			location = t.getLocation();
		} else {
			location = t.getDisplayName();
		}
		
		String date = AppUtils.formatDateRangeOptional(t.getStart(), t.getEnd(), true);
		if (!TextUtils.isEmpty(location)) {
			date += " - " + location;
		}
		ListItemViews.bindText(date, infoView);
	}

	@Override
	public void bind(Entity e) {

		Lecture t = (Lecture) e;
		this.entity = t;

        // -1 marks a lecture without color. The strip then becomes opaque white and the category
        // text uses the primary color resource.
        int color = t.getColor();
        if (color == -1) {
            color = Color.argb(255, 255, 255, 255);
            this.categoryView.setTextColor(ContextCompat.getColor(getItemView().getContext(), R.color.primary_color));
        } else {
            this.categoryView.setTextColor(color);
        }
        this.colorView.setBackgroundColor(color);
        
        // While reorder is active the mode image is left unchanged.
        if (!isReorderActive()) {
        
	        // A positive default icon overrides every type-specific choice below.
	        if (defaultIconResId > 0) {
	        	getModeImage().setImageResource(defaultIconResId);
	        } else {
	        	if (e instanceof PrivateTalk) {
                    getModeImage().setImageResource(R.drawable.appointment);
	        	} else if (e instanceof CompanyAppointment) {
	        		CompanyAppointment ca = (CompanyAppointment)e;
	        		
                    int resId = R.drawable.appointment;
	        		
	        		// Statuses not listed keep the plain appointment icon.
	        		switch(ca.getStatus()) {
                        case CAStatusConfirmed:
                            resId = R.drawable.appointment_confirmed;
                            break;
                        case CAStatusCancelled:
                            resId = R.drawable.appointment_cancelled;
                            break;
                        case CAStatusRequested:
                            resId = R.drawable.appointment_requested;
                            break;
                    }
	        		
	        		getModeImage().setImageResource(resId);

	        	} else {
	        		// Lectures that are neither private talks nor company appointments get the
	        		// inherited mode image.
	        		bindModeImage();
	        	}
	        }
        }
        
        ListItemViews.bindText(t.getLectureCategory(), this.categoryView);
        
        // Flag 16 highlights the row with the icon color. Otherwise the background is reset to
        // transparent, so it is set on every bind.
        this.itemView.setBackgroundColor(t.hasFlag(16) ? getIconColor() : 0x00000000);
        
        File dir = this.getIconFile(t);
        // A null or empty logo name gives no file, and the icon is hidden.
        if (dir == null) {
        	this.iconView.setVisibility(View.GONE);
        } else {
        
            // When ListItemViews.loadImage reports false, the file and entity are passed to the
            // holder's loadImage instead.
            if (!ListItemViews.loadImage(dir, this.iconView)) {
                loadImage(dir, e);
            }
        }
        
        
        this.titleView.setText(t.getTitle());

        // The row is made clickable only when flag 2 is present.
        if (t.hasFlag(2))
        	this.itemView.setClickable(true);
        
        this.bindSubtitle(t);
        
    }


	@Override
	protected void load(Entity e) {
		ListItemViews.loadImage(getIconFile((Lecture)e), iconView);
	}

    /**
     * Returns null for a null or empty logo name, which bind treats as no icon.
     */
    private File getIconFile(Lecture t) {
        String icon = t.getLogo();
        if((icon != null)  && !icon.isEmpty())
            return StorageManager.INSTANCE.getEventFile(icon);
        
        return null;
    }
}
