package de.teldatix.android.eyeguidecf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Jobs 50 and 51: analytics hits reach the tracker once allowed; logged crashes are uploaded at the next start. */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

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
	 * Joins the text of all files in a folder; a folder that does not exist adds nothing. File
	 * order is not fixed.
	 */
	private static String contents(File dir) throws Exception {
		StringBuilder all = new StringBuilder();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				all.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
			}
		}
		return all.toString();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> hits() throws Exception {
		// Reads the tracker's private hit list by reflection; the fields "tracker" and "hits" must
		// keep their names.
		Field tracker = AnalyticsTracker.class.getDeclaredField("tracker");
		tracker.setAccessible(true);
		Object t = tracker.get(AnalyticsTracker.getInstance());
		Field hits = t.getClass().getDeclaredField("hits");
		hits.setAccessible(true);
		return (List<Map<String, String>>) hits.get(t);
	}

	@Test
	public void analyticsHitsWaitForConsent() throws Exception {
		EgcfFragmentActivity activity = app.start(null);
		// not allowed yet: the talk view is kept back
		activity.handleUri(Uri.parse("egcf://talks?id=V100"));
		AppRun.settle(1000);
		// allowed (as the intro or the settings switch do): kept and new hits go to the tracker
		EyeGuideCFApp.getInstance().putBooleanPref("googleAnalyticsEnabled", true);
		activity.handleUri(Uri.parse("egcf://talks?id=V101"));
		AppRun.settle(1000);
		List<Map<String, String>> hits = hits();
		// The held V100 hit comes first, then V101.
		assertEquals(2, hits.size());
		assertEquals("UA-STANDIN-1", hits.get(0).get("tid"));
		assertEquals("lecture_view", hits.get(0).get("category"));
		assertEquals("V100", hits.get(0).get("action"));
		assertEquals("V101", hits.get(1).get("action"));
	}

	@Test
	public void loggedCrashIsUploadedAtTheNextStart() throws Exception {
		// a crash logged before (in an earlier run)
		AppLog.error("crash for the test", new IllegalStateException("broken"));
		// The crash is written to the logs folder first.
		File logs = StorageManager.INSTANCE.getExternalLogsDir();
		assertTrue(contents(logs).contains("crash for the test"));

		app.start(null);
		File reports = new File(folder.getRoot(), "reports");
		// Polls up to 250 × 20 ms = 5 s for the upload to reach the server's reports folder.
		for (int i = 0; i < 250 && !contents(reports).contains("crash for the test"); i++) {
			AppRun.settle(20);
		}
		assertTrue(contents(reports).contains("java.lang.IllegalStateException: broken"));
		// Once uploaded, the crash is removed from the logs.
		assertFalse(contents(logs).contains("crash for the test"));
	}
}
