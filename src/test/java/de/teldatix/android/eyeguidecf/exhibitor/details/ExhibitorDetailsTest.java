/*
 * Walks through one exhibitor page, starting from the A-Z list. It taps a row, checks the page
 * link and its texts, stores a favourite, saves a contact, writes and shares a note, follows a
 * talk, and finally opens an id with no exhibitor. Screens finds rows, texts and the left pane.
 * Menu actions are passed as RoboMenuItem straight to the left fragment's onOptionsItemSelected,
 * not through a shown menu.
 */
package de.teldatix.android.eyeguidecf.exhibitor.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.guide2015.db.SecureDatabase;
import de.teldatix.android.eyeguidecf.guide2015.entitylist.Screens;

/** Job 9: an exhibitor's page, opened from the A-Z list: its contact, stands, linked items and actions. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitorDetailsTest {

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
	public void exhibitorPageShowsItsDataAndActions() throws Exception {
		EgcfFragmentActivity activity = app.start(null);
		activity.handleUri(Uri.parse("egcf://companies?title=Exhibitors"));
		Screens.rows(activity);
		Screens.tapRow(activity, "Alpha Robotics GmbH");
		assertEquals("egcf://companies?id=F1", Screens.leftUri(activity));

		// contact, stand, brand, product, job, licence, talk, person, press releases, brochure
		for (String text : new String[]{"Hafenstr. 1\n20457 Hamburg\nGermany", "+49 40 100", "+49 170 100", "+49 40 101",
				"info@alpha.example", "http://alpha.example", "1/A10", "AlphaGrip", "Gripper X", "Robot engineer",
				"RoboToy", "Robots in small factories", "Anna Berg", activity.getString(R.string.infos_text),
				"Alpha brochure (1.00 KBytes)"}) {
			// Each listed text must appear somewhere on screen. withText returns the view showing
			// it, which the next two checks use to tie phone and email to their buttons.
			assertNotNull(text, Screens.withText(activity, text));
		}
		assertEquals(R.id.exhibitor_details_phonebt, Screens.withText(activity, "+49 40 100").getId());
		assertEquals(R.id.exhibitor_details_emailbt, Screens.withText(activity, "info@alpha.example").getId());

		// favourite: the star stores the exhibitor in the favourites
		activity.findViewById(R.id.exhibitor_details_title).performClick();
		// The favourite is read straight from the FAVOURITES table. Its first row must hold id F1
		// and type company, joined here with a space.
		Cursor favourite = SecureDatabase.getInstance().query("select ENTITY_ID, ENTITY_TYPE from FAVOURITES", new String[0]);
		assertTrue(favourite.moveToFirst());
		assertEquals("F1 company", favourite.getString(0) + " " + favourite.getString(1));
		favourite.close();

		// save contact
		activity.findViewById(R.id.exhibitor_details_add_contact).performClick();
		Intent contact = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
		// The contact intent carries the first phone number shown on the page together with the
		// email.
		assertEquals("+49 40 100 info@alpha.example", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE)
				+ " " + contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));

		// note: written in the note editor, shown on the page and shared with it
		Screens.left(activity).onOptionsItemSelected(new RoboMenuItem(R.id.default_menu_add_note));
		AppRun.settle(500);
		assertEquals("egcf://notes?id=F1&type=companies", Screens.leftUri(activity));
		AppRun.find(Screens.left(activity).getView(), EditText.class).setText("Visit on Monday");
		Screens.left(activity).onOptionsItemSelected(new RoboMenuItem(R.id.default_menu_save_note));
		AppRun.settle(500);
		assertNotNull(Screens.withText(activity, "Visit on Monday"));
		Screens.left(activity).onOptionsItemSelected(new RoboMenuItem(R.id.default_menu_share));
		// Sharing starts a chooser, so the share intent is the EXTRA_INTENT inside the recorded
		// start. Its text joins the name, stand, web address and note.
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Alpha Robotics GmbH, stand 1 A10 http://alpha.example Visit on Monday", share.getStringExtra(Intent.EXTRA_TEXT));

		// a talk of the exhibitor opens the talk's page
		Screens.tap(activity, "Robots in small factories");
		assertEquals("egcf://talks?id=V100", Screens.leftUri(activity));

		// an exhibitor that is no longer in the guide opens an empty page
		activity.handleUri(Uri.parse("egcf://companies?id=F9"));
		AppRun.settle(1500);
		assertTrue(Screens.left(activity) instanceof ExhibitorDetailsFragment);
		assertNotNull(Screens.left(activity).getView());
	}
}
