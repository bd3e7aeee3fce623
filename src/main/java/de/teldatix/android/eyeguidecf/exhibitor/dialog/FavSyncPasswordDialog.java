/*
 * Shows a non-cancelable login dialog for the favorites sync, prefilled from shared preferences.
 * When OK is pressed, it validates the input, saves or clears the stored credentials, swaps the
 * form for a progress view and starts SyncManager with itself as the ErrorListener. onDone shows a
 * success toast and dismisses the dialog. onFailure turns the response code into a toast or an
 * inline message and restores the form. The button listeners are attached in onShow, so a press
 * runs onClick instead of the dialog's own button handling.
 */
package de.teldatix.android.eyeguidecf.exhibitor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.manager.ErrorListener;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.guide2015.view.UserPassInputView;
import lib.common.text.Strings;

public class FavSyncPasswordDialog extends DialogFragment implements
		View.OnClickListener, ErrorListener {

	protected UserPassInputView inputView;
	View progressLayout;
	AlertDialog dialog;

	String savedUser;
	String savedPass;
	SharedPreferences prefs;

	/**
	 * Creates the dialog for entering username and password for the
	 * favorites sync.
	 */
	public static FavSyncPasswordDialog newInstance() {
		FavSyncPasswordDialog instance = new FavSyncPasswordDialog();
		return instance;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Must run before setCredentials below, and it also sets prefs, which saveCredentials and
		// clearCredentials use later; when nothing is stored, both values are empty strings.
		loadCredentials();

		View view = inflater.inflate(R.layout.dialog_fav_sync_password, null);

		progressLayout = view
				.findViewById(R.id.dialog_password_progress_layout);
		inputView = (UserPassInputView) view
				.findViewById(R.id.dialog_fav_sync_password_user_input);
		inputView.setCredentials(savedUser, savedPass, true);

		if(AppSettings.isMatchmaking()) {
			inputView.setEmailMode();
		}

		// Null button listeners are passed here; the real listeners go onto the Button views in
		// onShow, because getButton only returns them once the dialog is shown.
		dialog = new AlertDialog.Builder(getActivity())
				.setCancelable(false)
				.setTitle(R.string.login_credentials_text)
				.setView(view)
				.setPositiveButton(R.string.ok_text, null)
				.setNegativeButton(R.string.cancel_text, null)
				.create();

		// Replacing each button's click listener keeps the dialog open after a press, so onClick
		// can reject bad input or wait for the sync without the dialog closing.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				Button button;
				button = ((AlertDialog) dialog)
						.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(FavSyncPasswordDialog.this);
				button = ((AlertDialog) dialog)
						.getButton(AlertDialog.BUTTON_NEGATIVE);
				button.setOnClickListener(FavSyncPasswordDialog.this);
			}
		});

		return dialog;
	}

	private void saveCredentials(String username, String password) {

		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("favsynchuser", username);
		edit.putString("favsynchpass", password);
		// commit writes both keys synchronously before the sync starts.
		edit.commit();
	}

	private void loadCredentials() {
		prefs = EyeGuideCFApp.getInstance().getPreferences();
		savedUser = prefs.getString("favsynchuser", "");
		savedPass = prefs.getString("favsynchpass", "");
	}

	/**
	 * Removes both keys, so the next loadCredentials returns empty strings and the form opens
	 * blank.
	 */
	private void clearCredentials() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove("favsynchuser");
		edit.remove("favsynchpass");
		edit.commit();
	}

	@Override
	public void onDone() {
		// The toast uses the dialog's owner activity, which is resolved when the callback runs.
		Toast.makeText(dialog.getOwnerActivity(), R.string.fav_sync_ok,
				Toast.LENGTH_SHORT).show();

		dialog.dismiss();
	}

	@Override
	public void onFailure(Exception e, int responseCode) {
		int resource;
		boolean showToast;
		boolean matchmaking = AppSettings.isMatchmaking();

		// Each case picks a string and chooses between a toast and an inline message. For example,
		// 401 in matchmaking shows the locked message inside the form, while outside matchmaking
		// it toasts the incorrect-credentials text.
		switch (responseCode) {
		case 401: // unauthorized
			if(matchmaking) {
				resource = R.string.auth_dialog_message_error_locked;
				showToast = false;
			} else {
				resource = R.string.http_incorrect_credentials;
				showToast = true;
			}
			break;

		case 204: // no content
			resource = R.string.auth_dialog_message_error_email_sent;
			showToast = false;
			break;

		case 404: // not found
			if(matchmaking) {
				resource = R.string.auth_dialog_message_error_unknown;
				showToast = false;
			} else {
				resource = R.string.http_not_available;
				showToast = true;
			}
			break;

		// Any other code, including 0, toasts the generic connection message. An exception is
		// logged as an error; with no exception, a nonzero code is logged at debug level together
		// with the entered user.
		default:
			showToast = true;
			resource = R.string.http_connection_exception;
			if (e != null) {
				AppLog.error(FavSyncPasswordDialog.class, e);
			} else if(responseCode != 0){
				AppLog.debug("received HTTP code " + responseCode + " during sync "
						+ "(user '" + inputView.getUser() + "').");
			}
			break;
		}

		if(showToast) {
			Toast.makeText(dialog.getOwnerActivity(), resource,
					Toast.LENGTH_SHORT).show();
		} else {
			inputView.setMessage(resource);
		}

		// Undoes what onClick did before starting the sync: the buttons are enabled again and the
		// form replaces the progress view, so the user can retry.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
		progressLayout.setVisibility(View.INVISIBLE);
		inputView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {

		// Both buttons share this listener, so the clicked view is compared against each button to
		// tell them apart.
		if (v.equals(dialog.getButton(AlertDialog.BUTTON_NEGATIVE))) {
			dialog.cancel();
		} else if (v.equals(dialog.getButton(AlertDialog.BUTTON_POSITIVE))) {
			
			String u = inputView.getUser();
			String p = inputView.getPass();

			boolean matchmaking = AppSettings.isMatchmaking();
			// In matchmaking mode the credentials are always stored, whatever the checkbox says.
			boolean store = inputView
					.isSaveChecked() || matchmaking;

			// input validation

			if(matchmaking) {
				// In matchmaking mode only the user (email) is required, so a blank password
				// passes; otherwise both must be non-blank.
				if(Strings.isBlank(u)) {
					Toast.makeText(getActivity(),
							R.string.auth_dialog_message_error_email,
							Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				if(Strings.isBlank(u) || Strings.isBlank(p)) {
					Toast.makeText(getActivity(),
							R.string.auth_dialog_message,
							Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// save / clear credentials
			if (store) {
				saveCredentials(u, p);
			} else {
				clearCredentials();
			}

			// start sync
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
			inputView.setVisibility(View.INVISIBLE);
			progressLayout.setVisibility(View.VISIBLE);

			// The result arrives through onDone or onFailure on this instance, which restore or
			// close the UI.
			SyncManager.getInstance().startSync(u, p, this);
		}
	}
}
