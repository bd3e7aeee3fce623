package de.teldatix.android.eyeguidecf.guide2015.entitylist;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import java.util.Arrays;

/** Job 8: the exhibitor lists A-Z, by country, by theme, by stand, and a co-exhibitor's main exhibitor. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitorListsTest {

	/**
	 * Each test gets a fresh folder for its AppRun, deleted after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AppRun app;

	@Before
	public void startServer() throws Exception {
		app = new AppRun(folder.getRoot());
	}

	@After
	public void stopServer() {
		// Stops this test's AppRun so the next test starts its own.
		app.stop();
	}

	@Test
	public void exhibitorListsShowTheirExhibitors() throws Exception {
		EgcfFragmentActivity activity = app.start(null);

		// the home page's link
		activity.handleUri(Uri.parse("egcf://companies?title=Exhibitors"));
		// rows waits until the list has rows; section headers come bracketed, entries by name.
		assertEquals(Arrays.asList("[A]", "Alpha Robotics GmbH", "[B]", "Beta Motors AG", "[C]", "Cyan Software Ltd",
				"[D]", "Delta Sensors SA", "[E]", "Epsilon Optics"), Screens.rows(activity));

		// the sort menu goes from A-Z to halls, then to countries
		Screens.left(activity).onOptionsItemSelected(new RoboMenuItem(R.id.fragment_entity_list_sort_menu));
		// Only the first header is checked, enough to tell the hall order from A-Z.
		assertEquals("[1]", Screens.rows(activity).get(0));
		// Each tap of the same menu item steps the sort on: A-Z, halls, countries, then A-Z again.
		Screens.left(activity).onOptionsItemSelected(new RoboMenuItem(R.id.fragment_entity_list_sort_menu));
		assertEquals(Arrays.asList("[France]", "Delta Sensors SA", "Epsilon Optics", "[Germany]", "Alpha Robotics GmbH",
				"Beta Motors AG", "[United Kingdom]", "Cyan Software Ltd"), Screens.rows(activity));

		// and back to A-Z, the order that the next lists take over
		Screens.left(activity).onOptionsItemSelected(new RoboMenuItem(R.id.fragment_entity_list_sort_menu));
		assertEquals("[A]", Screens.rows(activity).get(0));

		// Only theme T2's exhibitors remain; Beta Motors AG and Cyan Software Ltd drop out.
		activity.handleUri(Uri.parse("egcf://themes_companies?id=T2&title=Automation"));
		assertEquals(Arrays.asList("[A]", "Alpha Robotics GmbH", "[D]", "Delta Sensors SA", "[E]", "Epsilon Optics"),
				Screens.rows(activity));

		// the hall plan's list of the exhibitors on the stands tapped
		activity.handleUri(GuideUriBuilder.hallTitleUri(new String[]{"S1", "S3"}, "Hall 1"));
		// S1 and S3 are stand ids; their exhibitors come under one main exhibitor header.
		assertEquals(Arrays.asList("[Main exhibitor]", "Alpha Robotics GmbH", "Cyan Software Ltd"), Screens.rows(activity));

		// a co-exhibitor's page links to its main exhibitor
		activity.handleUri(GuideUriBuilder.companyUri("F5"));
		// The row text must match exactly: the string resource, " : ", then the exhibitor's name.
		Screens.tap(activity, activity.getString(R.string.company_text_main_exhibitor) + " : Delta Sensors SA");
		// The tap opened the main exhibitor's page, seen by the URI the left pane was opened with.
		assertEquals(GuideUriBuilder.companyUri("F4").toString(), Screens.leftUri(activity));
	}
}
