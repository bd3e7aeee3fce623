/*
 * Loads an exhibitor's note text in the background, looked up by the exhibitor's key and its
 * category's entity class, and shows it in the given text view; only the first exhibitor passed to
 * execute is read.
 */
package de.teldatix.android.eyeguidecf.activities.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.data.model.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;

public class TextLoadTask extends AsyncTask<Exhibitor, Void, String> {
	private final TextView textView;
	private final ViewGroup container;

	public TextLoadTask(TextView textView, ViewGroup container) {
		super();
		this.textView = textView;
		this.container = container;
	}

	@Override
	protected String doInBackground(Exhibitor... params) {
		return loadText(params);
	}

	@Override
	protected void onPostExecute(String result) {
		showText(result);
	}

	protected String loadText(Exhibitor... params) {
		return SyncManager.getInstance().getNoteText(params[0].getKey(),
				params[0].getCategory().getEntityClass());
	}

	protected void showText(String result) {
		// Requires both views; a null or empty note clears and hides the text view while the
		// container keeps its visibility.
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
