/*
 * Opens the job list by link and checks its two names. It then opens one job and checks the
 * company title, the info text loaded into the web view, and that the web button is visible.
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

/** Job 17: jobs, list and details. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends EntityPageRun {

	@Test
	public void jobsListAndDetails() throws Exception {
		open("egcf://jobs?title=Jobs");
		assertArrayEquals(new String[]{"Java developer", "Robot engineer"}, names());

		click("Robot engineer");
		// Waiting for the web button to be shown ensures the detail page has loaded before it is
		// read.
		View detail = shown(R.id.job_details_webbt);
		assertTrue(left() instanceof JobDetailsFragment);
		assertEquals("Alpha Robotics GmbH", text(detail, R.id.job_details_company_title));
		String info = webData(detail, R.id.job_details_info);
		assertTrue(info, info.contains("Hamburg") && info.contains("60000 EUR") && info.contains("Build and test robots."));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.job_details_webbt).getVisibility());
	}
}
