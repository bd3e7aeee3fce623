/*
 * Builds two-button alert dialogs from either string resource ids or literal strings. The resource
 * overloads resolve each id through the application instance and hand the texts to the string
 * version, and the shorter overloads pass a null dismiss listener. Despite the method names, each
 * returns the created dialog without showing it, so callers must call show() themselves.
 */
package de.teldatix.android.eyeguidecf.activities.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.os.Build;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

public final class AlertDialogs {

	public static final Dialog showResDialog(final Context context, final int message, final int title, final int positiveButton, final int negativeButton, final OnClickListener positiveL, final OnClickListener negativeL) {
		return showResDialog(context, message, title, positiveButton, negativeButton, positiveL, negativeL, null);
	}

	public static final Dialog showResDialog(final Context context, final int message, final int title, final int positiveButton, final int negativeButton, final OnClickListener positiveL, final OnClickListener negativeL, final OnDismissListener dismissL) {
		// All four ids are looked up as strings, so each must exist; an unknown id makes getString
		// throw.
		return showDialog(context, EyeGuideCFApp.getInstance().getString(message), EyeGuideCFApp.getInstance().getString(title), EyeGuideCFApp.getInstance().getString(positiveButton), EyeGuideCFApp.getInstance().getString(negativeButton), positiveL, negativeL, dismissL);
	}

	public static final Dialog showDialog(final Context context, final String message, final String title, final String positiveButton, final String negativeButton, final OnClickListener positiveL, final OnClickListener negativeL) {
		return showDialog(context, message, title, positiveButton, negativeButton, positiveL, negativeL, null);
	}

	/**
	 * The dismiss listener goes on the builder only from API 17, where
	 * AlertDialog.Builder.setOnDismissListener exists; on older devices it is set on the created
	 * dialog instead, so both paths end with the same listener attached.
	 */
	public static final Dialog showDialog(final Context context, final String message, final String title, final String positiveButton, final String negativeButton, final OnClickListener positiveL, final OnClickListener negativeL, final OnDismissListener dismissL) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context).setMessage(message).setTitle(title).setPositiveButton(positiveButton, positiveL).setNegativeButton(negativeButton, negativeL);
		if (Build.VERSION.SDK_INT >= 17) {
			dialog = dialog.setOnDismissListener(dismissL);
		}
		final Dialog d = dialog.create();
		if (Build.VERSION.SDK_INT < 17) {
			d.setOnDismissListener(dismissL);
		}
		return d;
	}
}
