/*
 * Shows point-of-interest types as checkable rows with icon, name and sort index. Check states
 * live in a boolean array parallel to the sorted type array. A tap on the row or its checkbox
 * flips the state and reports it to the listener set with setListener. selectById can mark entries
 * beforehand.
 */
package de.teldatix.android.eyeguidecf.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.data.poitype.PoiType;

import java.util.Arrays;

public class PoiAdapter extends ArrayAdapter<PoiType> {

	private final Context context;
	private final PoiType[] pois;
	private boolean[] checked;
	private OnPoiCheckListener listener;

	public PoiAdapter(Context context, PoiType[] values) {
		super(context, R.layout.list_item_poi, values);
		this.context = context;
		pois = values;
		// Sorts the caller's array in place by PoiType's natural order, so positions and the
		// checked flags follow the sorted order.
		Arrays.sort(pois);
		checked = new boolean[values.length];
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_poi, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.text);
			holder.count = (TextView) convertView.findViewById(R.id.count);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			holder.image = (ImageView) convertView.findViewById(R.id.image_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ViewHolder boundHolder = holder;
		final PoiType poi = pois[position];
		// Row and checkbox both toggle; binding them again on each call ties a recycled row to its
		// current position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleCheck(position, boundHolder, poi);
			}
		});
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleCheck(position, boundHolder, poi);
			}
		});
		holder.name.setText(poi.getName());
		holder.checkBox.setChecked(checked[position]);
		holder.count.setText("(" + poi.getSortIndex() + ")");
		// Each bind fetches the icon bitmap from the app's image cache by the type's icon path.
		Bitmap bitmap = EyeGuideCFApp.getInstance().getImageCache().getBitmapFromPath(poi.getIcon());
		holder.image.setImageBitmap(bitmap);

		return convertView;
	}

	/**
	 * Needs a listener set through setListener before the first tap, because the listener is
	 * called without a null check.
	 */
	private void toggleCheck(int position, ViewHolder boundHolder, PoiType poi) {
		checked[position] = !checked[position];
		boundHolder.checkBox.setChecked(checked[position]);
		listener.onCheckChanged(poi, checked[position]);
	}

	static class ViewHolder {
		TextView name;
		CheckBox checkBox;
		TextView count;
		ImageView image;
	}

	public interface OnPoiCheckListener {
		void onCheckChanged(PoiType poi, boolean checked);
	}

	/**
	 * Marks every type whose id matches, but calls no listener and refreshes no view; rows on
	 * screen show the change at their next getView.
	 */
	public void selectById(Integer id) {
		for (int i = 0; i < pois.length; i++) {
			if (pois[i].getType() == id) {
				checked[i] = true;
			}
		}
	}

	public void setListener(OnPoiCheckListener listener) {
		this.listener = listener;
	}
}
