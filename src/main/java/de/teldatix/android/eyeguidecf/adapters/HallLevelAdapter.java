/*
 * Lists hall levels as rows with a name and an arrow icon. The first upperCount rows get the up
 * arrow and the rest get the down arrow. Tapping a row passes a theme URI, built from that booth's
 * id and name, to the dialog requester.
 */
package de.teldatix.android.eyeguidecf.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.fragment.BaseFragment;
import de.teldatix.android.eyeguidecf.guide2015.booth.Booth;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

public class HallLevelAdapter extends ArrayAdapter<Booth> {

	private final Context context;
	private final Booth[] levels;
	private final BaseFragment.DialogRequester listener;
	private final int upperCount;

	public HallLevelAdapter(@NonNull Context context, int upperCount, Booth[] values, BaseFragment.DialogRequester listener) {
		super(context, R.layout.list_item_hall_level, values);
		this.context = context;
		this.upperCount = upperCount;
		levels = values;
		this.listener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates a row only when none is recycled, and keeps its child views in a ViewHolder tag
		// so recycled rows skip findViewById.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_hall_level, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.image_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Booth booth = levels[position];
		// Set again on every bind because a recycled row must open the booth now at this position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.handleUri(GuideUriBuilder.themeUri(booth.getId(), booth.getName()));
			}
		});
		holder.title.setText(booth.getName());
		holder.icon.setImageResource(position < upperCount ? R.drawable.navbarup : R.drawable.navbardown);


		return convertView;
	}

	static class ViewHolder {
		TextView title;
		ImageView icon;
	}
}
