/*
 * Inflates a form with a message, user and password fields and a save checkbox, and returns their
 * contents as plain strings. setEmailMode() turns it into a single email field by changing the
 * user label and hiding the password field, its label and the checkbox.
 */
package de.teldatix.android.eyeguidecf.guide2015.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vdrk.rokatech.R;

public final class UserPassInputView extends LinearLayout {
	TextView messageView;
	TextView userLabel;
	EditText userInput;
	TextView passLabel;
	EditText passInput;
	CheckBox saveCheckBox;

	public UserPassInputView(Context context) {
		super(context);
		this.initViews();
	}

	public UserPassInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initViews();
	}

	void initViews() {
		// inflate() attaches the layout to this view, so the lookups below search its children;
		// every other method relies on these fields being set here.
		inflate(this.getContext(), R.layout.view_user_pass, this);

		messageView = ViewUtils.findTextView(this, R.id.view_user_pass_message);
		userLabel = ViewUtils.findTextView(this, R.id.view_user_pass_text_user);
		userInput = ViewUtils.findEditText(this, R.id.view_user_pass_input_user);
		passLabel = ViewUtils.findTextView(this, R.id.view_user_pass_text_pass);
		passInput = ViewUtils.findEditText(this, R.id.view_user_pass_input_pass);
		saveCheckBox = ViewUtils.findCheckBox(this, R.id.view_user_pass_save_check);
	}

	/**
	 * Hidden views keep their text and state, so getPass() and isSaveChecked() still return what
	 * was set before, and hasCredentials() still needs a password.
	 */
	public void setEmailMode() {
		setMessage(R.string.auth_dialog_message_email);
		userLabel.setText(getContext().getString(R.string.auth_dialog_user_text_email));
		passLabel.setVisibility(GONE);
		passInput.setVisibility(GONE);
		saveCheckBox.setVisibility(GONE);
	}

	/**
	 * Fills both fields and the checkbox; getUser(), getPass() and isSaveChecked() later read back
	 * whatever the user has changed.
	 */
	public void setCredentials(String user, String pass, boolean save) {
		this.userInput.setText(user);
		this.passInput.setText(pass);
		this.saveCheckBox.setChecked(save);
	}

	public void setMessage(int stringResId) {
		this.messageView.setText(getContext().getString(stringResId));
	}

	public String getUser() {
		return this.userInput.getText().toString();
	}

	public String getPass() {
		return this.passInput.getText().toString();
	}

	public boolean isSaveChecked() {
		return this.saveCheckBox.isChecked();
	}

	/**
	 * True when both a user name and a password were typed.
	 */
	public boolean hasCredentials() {
		// Only the length is checked, so a value made only of spaces counts as typed.
		return getUser().length() > 0 && getPass().length() > 0;
	}
}
