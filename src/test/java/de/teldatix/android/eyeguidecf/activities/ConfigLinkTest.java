package de.teldatix.android.eyeguidecf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.AppSettings;
import standin.GuideServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Job 44: the test configuration link points the update at another server and turns on kiosk mode. */
@RunWith(RobolectricTestRunner.class)
public class ConfigLinkTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AppRun app;
	private GuideServer testServer;

	@Before
	public void startServer() throws Exception {
		app = new AppRun(folder.newFolder("shipped"));
	}

	@After
	public void stopServer() {
		app.stop();
		// testServer stays null when the test fails before creating it.
		if (testServer != null) {
			testServer.stop();
		}
	}

	/**
	 * The URL most recently loaded in the left pane's WebView shows which page is on screen.
	 */
	private static String homeUrl(EgcfFragmentActivity activity) {
		Fragment left = activity.getSupportFragmentManager().findFragmentById(R.id.left_layout);
		return shadowOf(AppRun.find(left.getView(), WebView.class)).getLastLoadedUrl();
	}

	@Test
	public void configLinkSetsUpdateServerAndKiosk() throws Exception {
		// a test server, on another port, that holds a newer web pack
		File testFolder = folder.newFolder("test");
		// The 2 in the zip's name and the en/ihome.html entry reappear in the home path expected
		// after the update.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(testFolder, "web_2.zip")));
		zip.putNextEntry(new ZipEntry("en/ihome.html"));
		zip.write("<html><body>test content</body></html>".getBytes("UTF-8"));
		zip.close();
		int port;
		// Binding to port 0 gets a free port from the system, so the test server does not clash
		// with the shipped one; the socket is closed before the test server takes the port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		testServer = new GuideServer(testFolder);
		testServer.start(port);
		String base = "http://127.0.0.1:" + port;
		// appendQueryParameter encodes each whole URL, placeholders included, as one query value;
		// the timeout of 60 matches the 61 seconds idled below.
		Uri link = Uri.parse("egcf://config").buildUpon()
				.appendQueryParameter("updateCheckURL", base + "/check?app=$(APP_NAME)&data=$(VERSIONDATA)&pics=$(VERSIONPICS)&web=$(VERSIONWEB)")
				.appendQueryParameter("updateDownloadURL", base + "/packs")
				.appendQueryParameter("kioskTimeout", "60")
				.build();

		// the link starts the app, which restarts itself with the test configuration
		EgcfFragmentActivity first = app.start(new Intent(Intent.ACTION_VIEW, link));
		// Idling two seconds of looper time runs the delayed tasks that lead to the restart.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent restart = AppRun.nextStartedActivity(5000);
		assertNotNull("no restart", restart);
		assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
		// The finishing first screen and the kiosk flag show that the link's settings were
		// applied.
		assertTrue(first.isFinishing());
		assertTrue(AppSettings.isKioskMode());

		Robolectric.buildActivity(StartActivity.class, restart).setup();
		AlertDialog ask = null;
		// Polls up to 500 times, about 20 ms each, for a showing AlertDialog.
		for (int i = 0; i < 500 && ask == null; i++) {
			AppRun.settle(20);
			Dialog dialog = ShadowDialog.getLatestDialog();
			ask = dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
		}
		assertNotNull("the test server's update was not offered", ask);
		// Accepting the offer should lead to the main screen, which gets up to 20 seconds to
		// start.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent main = AppRun.nextStartedActivity(20000);
		assertNotNull("the main screen was not started", main);
		EgcfFragmentActivity activity = Robolectric.buildActivity(EgcfFragmentActivity.class, main).setup().get();
		AppRun.settle(500);
		// The actual URL is the failure message, so a mismatch shows which page loaded.
		assertTrue(homeUrl(activity), homeUrl(activity).endsWith("/web/2/en/ihome.html"));

		// kiosk: after the timeout without a touch the app goes back to its home page
		((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
		AppRun.settle(500);
		// Switching to another tab first makes the later return to the home page a visible change.
		assertTrue(homeUrl(activity), homeUrl(activity).endsWith("/events.html"));
		// 61 seconds of looper time passes the 60-second timeout without a real wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		AppRun.settle(500);
		assertTrue(homeUrl(activity), homeUrl(activity).endsWith("/web/2/en/ihome.html"));
	}
}
