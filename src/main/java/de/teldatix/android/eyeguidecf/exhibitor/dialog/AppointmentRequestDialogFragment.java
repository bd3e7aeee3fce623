/*
 * Reuses the favorites-sync password dialog to send an appointment request, swapping in its own
 * message. Success and every failure other than 401 are passed to the ErrorListener set through
 * setCallback, which must be set before either happens, and the dialog then closes. A 401 keeps
 * the parent dialog's handling.
 */
package de.teldatix.android.eyeguidecf.exhibitor.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.manager.ErrorListener;

public class AppointmentRequestDialogFragment extends FavSyncPasswordDialog {

    ErrorListener callback;

    public void setCallback(ErrorListener listener) {
        this.callback = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        inputView.setMessage(R.string.exhibitor_details_appointment_request_msg);
        return dialog;
    }

    @Override
    public void onDone() {
        callback.onDone();
        dialog.dismiss();
    }

    @Override
    public void onFailure(Exception e, int status) {
        // Status 401 goes to the parent unchanged; other failures also show a short toast.
        if (status == 401) {
            super.onFailure(e, status);
        } else {
            callback.onFailure(e, status);
            Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), R.string.exhibitor_details_appointment_request_failed, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }
    }
}
