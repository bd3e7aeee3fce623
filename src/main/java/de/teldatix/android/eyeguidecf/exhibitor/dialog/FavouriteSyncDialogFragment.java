/*
 * Asks the user to confirm a favourites sync before it starts. Confirming dismisses this dialog
 * and opens FavSyncPasswordDialog under the tag "passworddialog". Cancelling only dismisses. The
 * message is the UI custom config text "favouriteSyncText". When that text is null or empty, a
 * localized template is used instead, filled with the host of AppConfig.favouriteSyncUri.
 */
package de.teldatix.android.eyeguidecf.exhibitor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

public class FavouriteSyncDialogFragment extends DialogFragment {
    public static FavouriteSyncDialogFragment newInstance() {
        FavouriteSyncDialogFragment fragment = new FavouriteSyncDialogFragment();
        return fragment;
    }

    public FavouriteSyncDialogFragment() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String syncMessage = EyeGuideCFApp.getInstance().getUiCustomConfig().getString("favouriteSyncText");
        // setCancelable(false) means back presses and outside touches do not close the dialog, so
        // the user has to press one of the two buttons.
        builder.setCancelable(false).setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The password dialog is shown through the activity's support fragment manager, so
                // it stays up after this dialog is dismissed.
                FavSyncPasswordDialog.newInstance().show(getActivity().getSupportFragmentManager(), "passworddialog");
            }
        });
        // TextUtils.isEmpty is true for both null and "", so a missing config entry also takes the
        // fallback message.
        if (TextUtils.isEmpty(syncMessage)) {
            Uri favouriteSyncUrl = Uri.parse(AppConfig.favouriteSyncUri);
            // Only the host of the configured URI fills the template's placeholder; its scheme,
            // path and query are left out.
            builder.setMessage(String.format(EyeGuideCFApp.getInstance().getString(R.string.fav_download_message), favouriteSyncUrl.getHost()));
        } else {
            builder.setMessage(syncMessage);
        }
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
