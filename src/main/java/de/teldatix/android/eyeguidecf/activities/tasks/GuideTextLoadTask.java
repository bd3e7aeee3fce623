/*
 * Loads the note text of a favouritable guide object in the background, keyed by its id and entity
 * class, and shows it in the given text view. Only the first argument passed to execute is read.
 */
package de.teldatix.android.eyeguidecf.activities.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.guide2015.model2.Favouritable;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;

public class GuideTextLoadTask extends AsyncTask<Favouritable, Void, String> {
	private final TextView textView;
	private final ViewGroup container;

	public GuideTextLoadTask(TextView textView, ViewGroup container) {
		super();
		this.textView = textView;
		this.container = container;
	}

	@Override
	protected String doInBackground(Favouritable... params) {
		return loadText(params);
	}

	@Override
	protected void onPostExecute(String result) {
		showText(result);
	}

	protected String loadText(Favouritable... params) {
		return SyncManager.getInstance().getNoteText(params[0].getId(),
				params[0].getEntityClass());
	}

	protected void showText(String result) {
		// Nothing happens unless both views were given; an empty or null note hides the text view
		// but never hides the container.
		if (textView != null && container != null) {
			if (!TextUtils.isEmpty(result)) {
				container.setVisibility(View.VISIBLE);
				textView.setVisibility(View.VISIBLE);
				textView.setText(result);
			} else {
				textView.setText("");
				textView.setVisibility(View.GONE);
			}
		}
	}
}
