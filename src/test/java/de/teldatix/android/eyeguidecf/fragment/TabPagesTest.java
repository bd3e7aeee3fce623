/*
 * Clicks through the tab bar and checks the page each tab loads. It also reads the favourite
 * counts that are injected into the favourites page as JavaScript, checks that a refresh stays
 * scheduled for a starred talk, and follows the home page's quick links link. Because the
 * Robolectric web view never loads anything, each page's load is finished by hand.
 */
package de.teldatix.android.eyeguidecf.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TabWidget;

import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;

/** Job 5: the tab pages (program, favourites with their counts, info) and the quick links page. */
@RunWith(RobolectricTestRunner.class)
public class TabPagesTest {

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

	private static Fragment left(EgcfFragmentActivity activity) {
		// This is whichever fragment currently fills the left pane, so it changes after each tab
		// click or link.
		return activity.getSupportFragmentManager().findFragmentById(R.id.left_layout);
	}

	private static WebView page(EgcfFragmentActivity activity) {
		// This looks up the WebView inside that fragment's view and fails if the fragment has no
		// view yet.
		return AppRun.find(left(activity).getView(), WebView.class);
	}

	/** Clicks the tab, lets its page "finish loading" and returns the page's URL. */
	private static String openTab(EgcfFragmentActivity activity, TabWidget tabs, int index) throws Exception {
		tabs.getChildTabViewAt(index).performClick();
		AppRun.settle(1000);
		WebView web = page(activity);
		String url = shadowOf(web).getLastLoadedUrl();
		// onPageFinished is called by hand because nothing loads in the test web view, and the
		// page's scripts, such as the favourite counts, run only after it.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		AppRun.settle(500);
		return url;
	}

	@Test
	public void tabsShowTheirPages() throws Exception {
		EgcfFragmentActivity activity = app.start(null);
		TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
		// a starred exhibitor
		SyncManager.getInstance().saveState("F1", Exhibitor.class, "Alpha Robotics GmbH");
		// a starred talk: the next date is its end, when it becomes complete
		SyncManager.getInstance().saveState("V100", Lecture.class, "Robots in small factories");
		// The summary's next date must equal the talk's end as given in the test data. This is
		// what lets the favourites page schedule a refresh for it.
		assertEquals(SqlHelper.parseDate("2030-05-04 11:00"), SyncManager.getInstance().getSummary(Lecture.class, null).getNextDate());

		// The tab indices follow the tab bar's order: 1 is the program, 4 the favourites, 5 the
		// info page and 0 home.
		assertTrue(openTab(activity, tabs, 1).endsWith("/web/1/en/events.html"));

		String favourites = openTab(activity, tabs, 4);
		assertTrue(favourites.endsWith("/web/1/en/favorites.html"));
		assertEquals(FavoritesFragment.class, left(activity).getClass());
		String counts = shadowOf(page(activity)).getLastEvaluatedJavascript();
		// Both figures for companies are 1 because of the single starred exhibitor. The check on
		// products below proves that a kind with no favourites still gets its call, with zeros.
		assertTrue(counts, counts.contains("setFavCount('company','1','1');"));
		assertTrue(counts, counts.contains("setFavCount('product','0','0');"));
		// the talk's refresh stays pending after the later entries without a date
		FavoritesFragment favouritesPage = (FavoritesFragment) left(activity);
		// Message 0 on the page's handler is the pending refresh. It must still be queued after
		// the counts are set.
		assertTrue(favouritesPage.handler != null && favouritesPage.handler.hasMessages(0));

		assertTrue(openTab(activity, tabs, 5).endsWith("/web/1/en/index.html"));

		// the home page's quick links link
		String home = openTab(activity, tabs, 0);
		WebView web = page(activity);
		// This assumes the home URL ends in ihome.html. Otherwise replace leaves it as it is and
		// no quick links page is requested.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, home.replace("ihome.html", "quicklinks.html"));
		AppRun.settle(1000);
		assertEquals(ScrollWebFragment.class, left(activity).getClass());
		assertTrue(shadowOf(page(activity)).getLastLoadedUrl().endsWith("/web/1/en/quicklinks.html"));
	}
}
