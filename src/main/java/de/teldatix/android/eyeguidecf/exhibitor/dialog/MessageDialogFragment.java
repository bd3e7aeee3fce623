/*
 * Shows a non-cancelable alert whose message is a string resource id, with a single OK button. The
 * caller sets the id and an optional OnOkListener before showing it. The id is written in
 * onSaveInstanceState and read back in onCreateDialog, so a recreated fragment keeps its message.
 * The listener is not saved, so after recreation OK only closes the dialog until setListener is
 * called again.
 */
package de.teldatix.android.eyeguidecf.exhibitor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.vdrk.rokatech.R;

public class MessageDialogFragment extends DialogFragment {
    private static final String KEY_MESSAGE_RES_ID = "messageResId";
    private int messageResId;
    private OnOkListener listener;

    public void setListener(OnOkListener listener) {
        this.listener = listener;
    }

    public void setMessageResId(int messageResId) {
        this.messageResId = messageResId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null)
            messageResId = savedInstanceState.getInt(KEY_MESSAGE_RES_ID, messageResId);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false).setMessage(messageResId).setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Without a listener, OK just closes the dialog through AlertDialog's default
                // button handling.
                if (listener != null)
                    listener.onOk();
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_MESSAGE_RES_ID, messageResId);
    }

    public interface OnOkListener {
        void onOk();
    }
}
