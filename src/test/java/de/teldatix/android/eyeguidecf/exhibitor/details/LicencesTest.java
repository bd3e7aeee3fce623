/*
 * Opens the licences link through the helpers inherited from EntityPageRun, checks that its list
 * names exactly one entry, then clicks that entry and checks the one name listed behind it.
 */
package de.teldatix.android.eyeguidecf.exhibitor.details;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 18: licences, list and the exhibitors holding a licence. */
@RunWith(RobolectricTestRunner.class)
public class LicencesTest extends EntityPageRun {

	@Test
	public void licencesListAndTheirLicensees() throws Exception {
		open("egcf://licenses?title=Licences");
		assertArrayEquals(new String[]{"RoboToy"}, names());

		click("RoboToy");
		assertArrayEquals(new String[]{"Alpha Robotics GmbH"}, names());
	}
}
