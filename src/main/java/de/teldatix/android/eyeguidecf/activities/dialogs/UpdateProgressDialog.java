/*
 * Shows a non-cancelable progress dialog with a message and a bar; setMessageAndMax starts each
 * phase and setProgress advances it. Both use views looked up in onCreate, so they may only be
 * called once the dialog has been created.
 */
package de.teldatix.android.eyeguidecf.activities.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vdrk.rokatech.R;

public final class UpdateProgressDialog extends Dialog {

	ProgressBar progressBar;
	TextView messageText;

	public UpdateProgressDialog(final Context context) {
		super(context);

		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.update_loading_title); 

        setContentView(R.layout.dialog_update_progress);

        progressBar = (ProgressBar) findViewById(R.id.dialog_update_progress_bar);
        progressBar.setIndeterminate(false);
        messageText = (TextView) findViewById(R.id.dialog_update_progress_message_text);
        messageText.setText("");

    }

	public synchronized void setMessageAndMax(final String message, final int max) {
		messageText.setText(message);
		// A max of zero or less means the total is unknown: the bar turns indeterminate with a
		// placeholder max of 100, and setProgress then ignores its argument and adds one per call.
		if(max <= 0) {
			progressBar.setIndeterminate(true);
			progressBar.setMax(100);
		} else {
			progressBar.setIndeterminate(false);
			progressBar.setMax(max);
		}
		progressBar.setProgress(0);
		progressBar.invalidate();
	}

	public synchronized void setProgress(final int i) {
		if(progressBar.isIndeterminate()) {
			progressBar.setProgress(progressBar.getProgress() + 1);
		} else {
			progressBar.setProgress(i);
		}
	}
}
