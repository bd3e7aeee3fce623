package de.teldatix.android.eyeguidecf.guide2015.entitylist;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

import java.util.Arrays;

/** Job 10: browsing the theme tree from the home page's link down to the entries of a theme. */
@RunWith(RobolectricTestRunner.class)
public class ThemeBrowserTest {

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
	public void themesOpenTheirSubThemesAndEntries() throws Exception {
		EgcfFragmentActivity activity = app.start(null);

		activity.handleUri(Uri.parse("egcf://themes?id=T1&title=Industries"));
		assertEquals(Arrays.asList("Automation", "Mobility", "Software"), Screens.rows(activity));

		// a theme with several kinds of entries lists each kind in its section
		Screens.tapRow(activity, "Automation");
		// The tap opens the sub-theme by its id and title; the URI is compared as a whole string,
		// so the query order counts.
		assertEquals("egcf://themes?title=Automation&id=T2", Screens.leftUri(activity));
		assertEquals(Arrays.asList("[Exhibitors]", "Alpha Robotics GmbH", "Delta Sensors SA", "Epsilon Optics",
				"[Products]", "Gripper X", "Innovation: vibration sensor", "[]", "Robot engineer"), Screens.rows(activity));

		// a theme with one kind of entries opens that list directly
		activity.handleUri(Uri.parse("egcf://themes?id=T5&title=Program"));
		// Program's only sub-theme is Forum.
		assertEquals(Arrays.asList("Forum"), Screens.rows(activity));
		Screens.tapRow(activity, "Forum");
		// Headers are dropped and the rows sorted, so the check does not depend on how the list
		// groups them.
		assertEquals(Arrays.asList("Electric fleets", "Last fair in review", "Planning a line in a day", "Robots in small factories"),
				filterHeaders(Screens.rows(activity)));

		// back returns to the theme above
		activity.handleBack();
		AppRun.settle(500);
		// Back gives the theme's URI exactly as it was opened.
		assertEquals("egcf://themes?id=T5&title=Program", Screens.leftUri(activity));
	}

	private static java.util.List<String> filterHeaders(java.util.List<String> rows) {
		java.util.List<String> entries = new java.util.ArrayList<>();
		for (String row : rows) {
			// Headers start with "[", as Screens.rows marks them.
			if (!row.startsWith("[")) {
				entries.add(row);
			}
		}
		java.util.Collections.sort(entries);
		return entries;
	}
}
