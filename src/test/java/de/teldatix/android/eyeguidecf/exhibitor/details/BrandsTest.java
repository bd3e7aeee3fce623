/*
 * Opens the brand list by link and checks its two names. It then opens one brand, reads its
 * address, phone, email and company fields, and checks the intents started by the email and
 * save-contact buttons. Every step uses EntityPageRun's helpers on the activity that class starts.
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

/** Job 16: brands, list and details with contact buttons and save contact. */
@RunWith(RobolectricTestRunner.class)
public class BrandsTest extends EntityPageRun {

	@Test
	public void brandsListDetailsAndContact() throws Exception {
		open("egcf://brand?title=Brands");
		assertArrayEquals(new String[]{"AlphaGrip", "BetaDrive"}, names());

		click("AlphaGrip");
		// shown waits until the phone button is visible, so the detail page has loaded before its
		// fields are read.
		View detail = shown(R.id.brand_details_phonebt);
		assertTrue(left() instanceof BrandDetailsFragment);
		assertEquals("Hafenstr. 1, 20457 Hamburg Germany", text(detail, R.id.brand_details_addressbt));
		assertEquals("+49 40 100", text(detail, R.id.brand_details_phonebt));
		assertEquals("grip@alpha.example", text(detail, R.id.brand_details_emailbt));
		assertEquals("Alpha Robotics GmbH", text(detail, R.id.brand_details_company_title));

		detail.findViewById(R.id.brand_details_emailbt).performClick();
		// started skips other recorded starts, such as ads, and returns the last ACTION_VIEW one.
		assertEquals(Uri.parse("mailto:grip@alpha.example"), started(Intent.ACTION_VIEW).getData());
		detail.findViewById(R.id.brand_details_add_contact).performClick();
		Intent contact = started(ContactsContract.Intents.Insert.ACTION);
		assertEquals("AlphaGrip", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("+49 40 100", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("grip@alpha.example", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
	}
}
