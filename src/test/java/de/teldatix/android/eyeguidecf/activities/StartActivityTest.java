package de.teldatix.android.eyeguidecf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.StorageManager;

import java.io.File;

/** The start as its users run it: packs install, configs load, the main screen opens on the home page. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/**
	 * Each test gets a fresh folder as the root for AppRun. Files put there before the start, like
	 * the news feed below, are what the run offers the app.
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
		app.stop();
	}

	@Test
	public void startInstallsThePacksAndOpensTheHomeScreen() throws Exception {
		new File(folder.getRoot(), "feeds/news").mkdirs(); // the home page's news feed, empty
		// Nothing is placed in the folder but the feed, so the home page must come from the packs
		// installed at the start.
		EgcfFragmentActivity activity = app.start(null);

		TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
		StringBuilder titles = new StringBuilder();
		// Joins the tab captions in tab order, for example "Home, Program". The assertion below
		// fixes both the names and their order.
		for (int i = 0; i < tabs.getTabCount(); i++) {
			titles.append(i > 0 ? ", " : "").append(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_indicator_text)).getText());
		}
		// The home page is the left pane's fragment. The last URL its WebView loaded names the
		// installed pack version, 1 here.
		Fragment left = activity.getSupportFragmentManager().findFragmentById(R.id.left_layout);
		WebView page = AppRun.find(left.getView(), WebView.class);
		String url = shadowOf(page).getLastLoadedUrl();
		System.out.println("first screen: tabs [" + titles + "], " + left.getClass().getSimpleName() + " showing " + url);
		assertEquals("Home, Program, Hall plan, Search, Favourites, Info", titles.toString());
		// Only the tail is compared, so the part of the URL before the web directory may vary.
		assertTrue(url, url.endsWith("/web/1/en/ihome.html"));
		// the vendor host's failed version check is logged as a warning, so no crash log is written
		assertEquals(0, StorageManager.INSTANCE.getExternalLogsDir().list().length);
	}
}
