/*
 * Writes a data pack whose uicustom.plist names an intro page, starts the app through
 * StartActivity with auto update, and checks that the intro opens with the tabs hidden. It then
 * simulates a checkbox link and a close link, and checks the stored interest, the intro flag, the
 * analytics preference, and that home opens with the tabs shown.
 */
package de.teldatix.android.eyeguidecf.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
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
import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.StartActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Job 6: content that names an intro page opens it first; the interests chosen there are kept, closing it opens home. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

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

	/**
	 * Returns the fragment of the left pane, looked up by its container id.
	 */
	private static Fragment left(EgcfFragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.left_layout);
	}

	/**
	 * Hands a URL to the left pane's WebViewClient as if the page had navigated there, then waits
	 * for the app to react.
	 */
	private static void click(EgcfFragmentActivity activity, String url) throws Exception {
		WebView web = AppRun.find(left(activity).getView(), WebView.class);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		AppRun.settle(1000);
	}

	@Test
	public void introAsksForInterestsThenOpensHome() throws Exception {
		// a data pack whose uicustom.plist names the intro page
		String uicustom = new String(Files.readAllBytes(Paths.get("src/main/packs/data/en/uicustom.plist")), "UTF-8")
				.replaceFirst("<dict>", "<dict>\n\t<key>intro</key><string>intro.html</string>");
		// The pack holds only the changed uicustom.plist, zipped under en/ as in the source packs
		// folder.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "data_2.zip")));
		zip.putNextEntry(new ZipEntry("en/uicustom.plist"));
		zip.write(uicustom.getBytes("UTF-8"));
		// Closing the stream finishes the archive before the app starts and reads the folder.
		zip.close();

		EgcfFragmentActivity activity = app.start(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
				.putExtra(StartActivity.EXTRA_AUTO_UPDATE, "1"));
		AppRun.settle(1000);
		// The exact class is compared, so a subclass of IntroFragment would not pass.
		assertEquals(IntroFragment.class, left(activity).getClass());
		String url = shadowOf(AppRun.find(left(activity).getView(), WebView.class)).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/web/1/en/intro.html"));
		assertEquals(View.GONE, activity.findViewById(android.R.id.tabs).getVisibility());

		click(activity, "egcf://intro/checkbox?id=T3&checked=true");
		assertEquals(Collections.singleton("T3"), AppSettings.getInterests());

		// Closing with action=reject must mark the intro as shown and store analytics as disabled.
		click(activity, "egcf://intro/close?action=reject");
		assertTrue(AppSettings.isIntroShown());
		// The default of true means this check passes only when false was actually stored.
		assertEquals(false, EyeGuideCFApp.getInstance().getPreferences().getBoolean("googleAnalyticsEnabled", true));
		url = shadowOf(AppRun.find(left(activity).getView(), WebView.class)).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/web/1/en/ihome.html"));
		// The tabs that were hidden on the intro are shown again once home is loaded.
		assertEquals(View.VISIBLE, activity.findViewById(android.R.id.tabs).getVisibility());
	}
}
