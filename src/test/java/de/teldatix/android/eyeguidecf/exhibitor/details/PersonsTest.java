/*
 * Takes a person from the unfiltered list, through the role-filtered list and into the details
 * pane, then fires the phone button, the mail button and the add-contact menu item, checking each
 * started intent against that person's data.
 */
package de.teldatix.android.eyeguidecf.exhibitor.details;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

import com.vdrk.rokatech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Job 19: persons, lists by role, details, call, mail and save contact. */
@RunWith(RobolectricTestRunner.class)
public class PersonsTest extends EntityPageRun {

	@Test
	public void personsByRoleDetailsCallMailAndSaveContact() throws Exception {
		open("egcf://person?title=Persons");
		assertArrayEquals(new String[]{"Anna Berg", "Carl Dorn", "Eva Fink"}, names());
		// Adding role=CONTACT narrows the three persons to two, so Eva Fink must drop out and the
		// other two must stay in their listed order.
		open("egcf://person?role=CONTACT&title=Contacts");
		assertArrayEquals(new String[]{"Anna Berg", "Carl Dorn"}, names());

		click("Anna Berg");
		View detail = shown(R.id.person_details_mail);
		assertTrue(left() instanceof PersonDetailsFragment);
		assertEquals("Anna Berg", text(detail, R.id.person_details_name));
		assertEquals("CEO", text(detail, R.id.person_details_position));

		// The phone button must yield a tel: URI and the mail button a mailto: URI, both carrying
		// the values shown on the card.
		detail.findViewById(R.id.person_details_phone).performClick();
		assertEquals(Uri.parse("tel:+49 40 110"), started(Intent.ACTION_VIEW).getData());
		detail.findViewById(R.id.person_details_mail).performClick();
		assertEquals(Uri.parse("mailto:anna.berg@alpha.example"), started(Intent.ACTION_VIEW).getData());
		// The menu item goes straight to the fragment's onOptionsItemSelected, so no toolbar has
		// to be inflated, and the insert intent must carry name, phone, mail and position as
		// extras.
		left().onOptionsItemSelected(new RoboMenuItem(R.id.fragment_person_details_add_contact_menu));
		Intent contact = started(ContactsContract.Intents.Insert.ACTION);
		assertEquals("Anna Berg", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("+49 40 110", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("anna.berg@alpha.example", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		assertEquals("CEO", contact.getStringExtra(ContactsContract.Intents.Insert.JOB_TITLE));
	}
}
