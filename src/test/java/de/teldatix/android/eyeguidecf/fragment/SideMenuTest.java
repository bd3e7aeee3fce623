/*
 * Checks the side menu drawer. The test copies the data pack's config.plist with sideMenuEnabled
 * switched to true and writes it alone into a data_2.zip in the temporary root. It then starts
 * through StartActivity with auto update set, so that this pack is applied. The drawer must show
 * menu.html in a PlainWebFragment, and an egcf link from it must replace the left pane.
 */
package de.teldatix.android.eyeguidecf.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.StartActivity;
import de.teldatix.android.eyeguidecf.guide2015.settings.SettingsFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Job 7: with sideMenuEnabled the main screen has a drawer showing menu.html, whose links open in the main pane. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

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
	public void drawerShowsTheMenuPage() throws Exception {
		// a data pack whose config.plist turns the side menu on
		String config = new String(Files.readAllBytes(Paths.get("src/main/packs/data/config.plist")), "UTF-8")
				.replace("<key>sideMenuEnabled</key><false/>", "<key>sideMenuEnabled</key><true/>");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "data_2.zip")));
		zip.putNextEntry(new ZipEntry("config.plist"));
		zip.write(config.getBytes("UTF-8"));
		zip.close();

		// Starting through StartActivity with EXTRA_AUTO_UPDATE "1" runs the update path that
		// reads the zip written above.
		EgcfFragmentActivity activity = app.start(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
				.putExtra(StartActivity.EXTRA_AUTO_UPDATE, "1"));
		AppRun.settle(1000);
		Fragment menu = activity.getSupportFragmentManager().findFragmentById(R.id.left_drawer);
		assertEquals(PlainWebFragment.class, menu.getClass());
		WebView web = AppRun.find(menu.getView(), WebView.class);
		String url = shadowOf(web).getLastLoadedUrl();
		// The URL is checked by suffix only, since its leading part depends on the app's file
		// location in each run.
		assertTrue(url, url.endsWith("/web/1/en/menu.html"));

		// The client's link handler is called directly, as a tap on a link in the menu page would
		// call it.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "egcf://settings");
		AppRun.settle(1000);
		Fragment left = activity.getSupportFragmentManager().findFragmentById(R.id.left_layout);
		assertEquals(SettingsFragment.class, left.getClass());
	}
}
