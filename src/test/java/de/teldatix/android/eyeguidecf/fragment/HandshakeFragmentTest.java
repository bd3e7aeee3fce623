/*
 * Opens the business card page, edits and saves the first name, last name and company, and checks
 * the vCard text behind the QR code. It then checks that Cancel keeps the saved values, and that a
 * sign-in answer that can't be completed shows the failure toast without changing the card.
 */
package de.teldatix.android.eyeguidecf.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static de.teldatix.android.eyeguidecf.ServicePages.left;
import static de.teldatix.android.eyeguidecf.ServicePages.tap;

import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.ServicePages;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** Job 34: the business card is edited, saved and shown as a QR code; a sign-in service that answers nothing leaves it as saved. */
@RunWith(RobolectricTestRunner.class)
public class HandshakeFragmentTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AppRun app;

	@Before
	public void startServer() throws Exception {
		app = new AppRun(folder.getRoot());
	}

	@After
	public void stopServer() {
		app.stop();
	}

	@Test
	public void businessCardIsSavedAndShownAsQrCode() throws Exception {
		EgcfFragmentActivity activity = ServicePages.open(app);
		tap(activity, "egcf://handshake");
		View card = left(activity).getView();
		// Clicking the QR code opens the edit form.
		card.findViewById(R.id.qr_code).performClick();
		((EditText) card.findViewById(R.id.qr_code_first_name)).setText("Jane");
		((EditText) card.findViewById(R.id.qr_code_last_name)).setText("Doe");
		((EditText) card.findViewById(R.id.qr_code_company)).setText("Gamma GmbH");
		card.findViewById(R.id.qr_code_save).performClick();
		String contents = ((TextView) card.findViewById(R.id.qr_contents)).getText().toString();
		// Saving builds vCard text with the full name in FN and the company in ORG, and it hides
		// both the edit table and the sign-in button.
		assertTrue(contents, contents.contains("FN:Jane Doe") && contents.contains("ORG:Gamma GmbH"));
		assertEquals(View.GONE, card.findViewById(R.id.qr_code_table).getVisibility());
		assertEquals(View.GONE, card.findViewById(R.id.xing_login_button).getVisibility());

		// Cancel drops an edit
		card.findViewById(R.id.qr_code).performClick();
		((EditText) card.findViewById(R.id.qr_code_first_name)).setText("John");
		card.findViewById(R.id.qr_code_cancel).performClick();
		// After Cancel the field shows the saved Jane again, and the QR text is unchanged.
		assertEquals("Jane", ((EditText) card.findViewById(R.id.qr_code_first_name)).getText().toString());
		assertTrue(((TextView) card.findViewById(R.id.qr_contents)).getText().toString().contains("FN:Jane Doe"));

		// the LinkedIn sign-in comes back with a code; LinkedIn can't be reached here
		activity.handleUri(Uri.parse("egcf://handshake?url=" + Uri.encode("egcf://handshake?code=abc")));
		AppRun.settle(3000);
		assertEquals(activity.getString(R.string.qr_code_sign_in_failed), ShadowToast.getTextOfLatestToast());
		// The card view is looked up again, so the checks read what the left pane shows after the
		// link was handled.
		card = left(activity).getView();
		assertEquals("Jane", ((EditText) card.findViewById(R.id.qr_code_first_name)).getText().toString());
		assertTrue(((TextView) card.findViewById(R.id.qr_contents)).getText().toString().contains("FN:Jane Doe"));
	}
}
