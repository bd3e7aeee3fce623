package de.teldatix.android.eyeguidecf.activities.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

public final class ConfirmDialogs {

	/**
	 * Creates an android {@link Dialog} which displays a message with a yes and no button
	 * 
	 * @param context
	 *            the {@link Dialog}s context
	 * @param message
	 *            the message to display
	 * @param yesClick
	 *            code that has to be executed if the 'yes' button was pressed
	 * @param noClick
	 *            code that has to be executed if the 'no' button was pressed
	 * @return the new (not shown) {@link Dialog}
	 */
	public static Dialog createConfirmDialog(final Context context, String message, OnClickListener yesClick, OnClickListener noClick) {
		// The title is empty, so only the message and the localized yes and no buttons appear.
		Dialog d = AlertDialogs.showDialog(context, message, "", EyeGuideCFApp.getInstance().getString(R.string.yes_text), EyeGuideCFApp.getInstance().getString(R.string.no_text), yesClick, noClick);
		// Back and outside taps are disabled, so one of the two listeners always decides.
		d.setCancelable(false);
		return d;
	}
}
