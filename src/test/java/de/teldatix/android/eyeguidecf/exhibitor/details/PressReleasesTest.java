/*
 * Opens the press list, checks its two titles in order, opens the first release and checks its
 * subtitle, company, web text and first press contact, then follows that contact into the person
 * details.
 */
package de.teldatix.android.eyeguidecf.exhibitor.details;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.vdrk.rokatech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.teldatix.android.eyeguidecf.AppRun;

/** Job 20: press releases by date, details with company and press contact. */
@RunWith(RobolectricTestRunner.class)
public class PressReleasesTest extends EntityPageRun {

	@Test
	public void pressReleasesByDateWithCompanyAndPressContact() throws Exception {
		open("egcf://info?title=Press");
		assertArrayEquals(new String[]{"Plan 7 released", "Gripper X for glass"}, names());

		click("Plan 7 released");
		View detail = shown(R.id.press_info_details_person_container);
		assertTrue(left() instanceof PressInfoFragment);
		assertEquals("Cyan launches its planner", text(detail, R.id.press_info_subtitle));
		assertEquals("Cyan Software Ltd", text(detail, R.id.press_info_details_company_title));
		// Only containment is checked, so extra content around the release text does not fail the
		// test.
		assertTrue(webData(detail, R.id.press_info_info).contains("Cyan Software releases Plan 7 at the fair."));
		// The contact rows are children of the person container, and index 0 is the first contact.
		View contact = ((android.view.ViewGroup) detail.findViewById(R.id.press_info_details_person_container)).getChildAt(0);
		assertEquals("Eva Fink", text(contact, R.id.detail_view_item_title));

		contact.performClick();
		// The wait gives the click's navigation time to replace the left pane before the pane is
		// checked.
		AppRun.settle(2000);
		assertTrue(left() instanceof PersonDetailsFragment);
		assertEquals("Eva Fink", text(shown(R.id.person_details_phone), R.id.person_details_name));
	}
}
