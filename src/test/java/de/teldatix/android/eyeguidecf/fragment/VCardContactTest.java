/*
 * Checks that tapping a local vCard file in a web page starts the contacts app's insert screen.
 * The name, company and email from the card arrive as the intent's extras.
 */
package de.teldatix.android.eyeguidecf.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static de.teldatix.android.eyeguidecf.ServicePages.tap;

import android.content.Intent;
import android.provider.ContactsContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.ServicePages;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** Job 33: a vCard link on a local page offers its contact to the contacts app. */
@RunWith(RobolectricTestRunner.class)
public class VCardContactTest {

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
	public void vCardLinkOffersTheContactToSave() throws Exception {
		EgcfFragmentActivity activity = ServicePages.open(app);
		tap(activity, ServicePages.webFileUrl("contact.vcf"));
		// The tap starts an outside activity instead of loading the card in the WebView; this
		// reads the intent that was started.
		Intent card = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ContactsContract.Intents.Insert.ACTION, card.getAction());
		assertEquals("Fair Organiser", card.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("Fair Organiser Ltd", card.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
		assertEquals("service@fair.example", card.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
	}
}
