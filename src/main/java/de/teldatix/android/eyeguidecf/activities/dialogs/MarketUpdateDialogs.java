/*
 * Creates, but does not show, a non-cancelable market update dialog whose four texts come from
 * fixed string resources; with cancel disabled, the back key does not close it and the user must
 * press one of the two buttons.
 */
package de.teldatix.android.eyeguidecf.activities.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;

import com.vdrk.rokatech.R;

public final class MarketUpdateDialogs {
	/**
	 * create a dialog that notifies about a market update
	 */
	public static Dialog createMarketUpdateDialog(Context context, OnClickListener okClick, OnClickListener cancelClick) {
		Dialog d = AlertDialogs.showResDialog(context, R.string.market_update_dialog_message, R.string.market_update_dialog_title, R.string.market_update_dialog_yes, R.string.market_update_dialog_no, okClick, cancelClick);
		d.setCancelable(false);
		return d;
	}

}
