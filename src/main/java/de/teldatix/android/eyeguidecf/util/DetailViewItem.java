/*
 * Builds one row of a detail list by inflating a layout and filling its title, subtitles and left
 * and right images through chained setters, each of which returns the same item. The constructor
 * must run first because every setter works on the inflated view. getView hands that view to the
 * caller to attach, since it is inflated without being added to the container.
 */
package de.teldatix.android.eyeguidecf.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.io.File;

public class DetailViewItem {

    TextView subsubtitleView;
	TextView subtitleView;
	TextView titleView;
	LayoutInflater inflater;
	ImageView leftImage;
	Resources resources;
	ImageView rightImage;
    View view;

	/**
	 * Uses the default row layout; isLastItem is unboxed, so passing a null Boolean throws a
	 * NullPointerException.
	 */
	public DetailViewItem(LayoutInflater inflater, ViewGroup container, Resources resources, Boolean isLastItem) {
		this(R.layout.detail_view_list_item, inflater, container, resources, isLastItem);
	}

	public DetailViewItem(int layoutId, LayoutInflater inflater, ViewGroup container, Resources resources, Boolean isLastItem) {
		this.inflater = inflater;
		this.resources = resources;
        // With attachToRoot false the container only supplies layout parameters, so the caller
        // must add the returned view itself.
        view = inflater.inflate(layoutId, container, false);
		titleView = (TextView) view.findViewById(R.id.detail_view_item_title);
		leftImage = (ImageView) view.findViewById(R.id.detail_view_item_image_left);
		// The separator is only ever made visible here, so for other rows its state comes from the
		// layout.
		if(isLastItem) {
			view.findViewById(R.id.detail_view_item_separator).setVisibility(View.VISIBLE);
		}
	}

	public DetailViewItem(LayoutInflater inflater, ViewGroup container, Resources resources) {
        this(inflater, container, resources, false);
	}

	public DetailViewItem setTexts(String... texts) {
		subtitleView = (TextView) view.findViewById(R.id.detail_view_item_subtitle);
        subsubtitleView = (TextView) view.findViewById(R.id.detail_view_item_subsubtitle);
        // The cases fall through on purpose. Three texts fill all three views, two fill the
        // subtitle and title, and one fills only the title; zero or more than three set nothing.
        // Empty entries are skipped, and views are only shown, never hidden, so a later call with
        // empty text keeps the earlier text. Example: setTexts("A", "", "C") shows title A and
        // sub-subtitle C and leaves the subtitle as the layout has it.
        switch(texts.length) {
			case 3:
				if(!TextUtils.isEmpty(texts[2])) {
                    subsubtitleView.setVisibility(View.VISIBLE);
                    subsubtitleView.setText(texts[2]);
				}
			case 2:
				if(!TextUtils.isEmpty(texts[1])) {
					subtitleView.setVisibility(View.VISIBLE);
					subtitleView.setText(texts[1]);
				}
			case 1:
				if(!TextUtils.isEmpty(texts[0])) {
					titleView.setVisibility(View.VISIBLE);
					titleView.setText(texts[0]);
				}
		}
		return this;
	}
	
	public DetailViewItem setImageFile(File imageFile) {
		if(imageFile != null) {
			// The bitmap comes from the app's shared image cache; a null file or a null bitmap
			// leaves the left image unchanged.
			Bitmap bitmap = EyeGuideCFApp.getInstance().getImageCache().loadBitmap(imageFile);
			if(bitmap != null) setLeftDrawable(new BitmapDrawable(resources, bitmap));
		}
		return this;
	}
	
	public DetailViewItem setLeftDrawable(Drawable drawable) {
		leftImage.setVisibility(View.VISIBLE);
		leftImage.setImageDrawable(drawable);
		leftImage.setColorFilter(0);
		return this;
	}

	public DetailViewItem setLeftImageResource(int resourceId) {
		// Looks the left image up again instead of reusing the field set in the constructor.
		leftImage = (ImageView) view.findViewById(R.id.detail_view_item_image_left);
		leftImage.setVisibility(View.VISIBLE);
		leftImage.setImageResource(resourceId);
		return this;
	}

	public DetailViewItem setRightDrawable(Drawable drawable) {
		rightImage = (ImageView) view.findViewById(R.id.detail_view_item_image_right);
		// A null drawable hides the right image and makes the whole row non-clickable; a non-null
		// drawable shows it and makes the row clickable.
		if(drawable != null) {
			rightImage.setVisibility(View.VISIBLE);
			rightImage.setImageDrawable(drawable);
            view.setClickable(true);
		} else {
			rightImage.setVisibility(View.GONE);
            view.setClickable(false);
		}
		return this;
	}

    public View getView() {
        return view;
    }
}
