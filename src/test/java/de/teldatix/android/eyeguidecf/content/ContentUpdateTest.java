/*
 * Puts newer web packs in the temporary folder AppRun was given and checks both update paths of
 * the start screen. In the asked path, confirming leads to a progress dialog and then to the main
 * screen showing the new pack's home page. In the automatic path, an extra skips the question.
 * webPack writes the packs, and latestAlert and homeUrl read the state the test waits on.
 */
package de.teldatix.android.eyeguidecf.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.StartActivity;
import de.teldatix.android.eyeguidecf.activities.dialogs.UpdateProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Jobs 2 and 3: the content update (asked, confirmed, with progress; or automatic) and the app-store check. */
@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {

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
	 * Builds web_<version>.zip with a single en/ihome.html entry whose heading names the version,
	 * so version 2 gives web_2.zip. Its byte length is later compared with the progress bar's
	 * maximum.
	 */
	private void webPack(int version) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "web_" + version + ".zip")));
		zip.putNextEntry(new ZipEntry("en/ihome.html"));
		zip.write(("<html><body><h1>Home of version " + version + "</h1></body></html>").getBytes("UTF-8"));
		zip.closeEntry();
		zip.close();
	}

	/**
	 * Returns null unless the latest dialog is an AlertDialog that is still showing, so a polling
	 * loop keeps waiting past dismissed or other dialogs.
	 */
	private static AlertDialog latestAlert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	private static String homeUrl(EgcfFragmentActivity activity) {
		Fragment left = activity.getSupportFragmentManager().findFragmentById(R.id.left_layout);
		return shadowOf(AppRun.find(left.getView(), WebView.class)).getLastLoadedUrl();
	}

	@Test
	public void newerPackIsOfferedLoadedAndShown() throws Exception {
		webPack(2);
		Robolectric.buildActivity(StartActivity.class).setup();
		AlertDialog ask = null;
		// Polls up to 500 rounds of 20 ms for the update question instead of assuming when it
		// appears.
		for (int i = 0; i < 500 && ask == null; i++) {
			AppRun.settle(20);
			ask = latestAlert();
		}
		assertNotNull("no update question", ask);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle(50);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof UpdateProgressDialog);
		Intent main = AppRun.nextStartedActivity(20000);
		assertNotNull("the main screen was not started", main);
		EgcfFragmentActivity activity = Robolectric.buildActivity(EgcfFragmentActivity.class, main).setup().get();
		AppRun.settle(500);
		assertTrue(homeUrl(activity), homeUrl(activity).endsWith("/web/2/en/ihome.html"));
		// The progress dialog keeps its last state after the load: its message names the pack, and
		// its bar's maximum equals the zip's size in bytes.
		assertEquals("web", ((TextView) progress.findViewById(R.id.dialog_update_progress_message_text)).getText().toString());
		assertEquals(new File(folder.getRoot(), "web_2.zip").length(), ((ProgressBar) progress.findViewById(R.id.dialog_update_progress_bar)).getMax());

		// the app-store check goes to a fixed vendor host: it fails softly and offers no market update
		assertNull(latestAlert());

		// after a sync that switched to the press version the start updates without asking
		webPack(3);
		// Recorded starts are cleared, so the next start found belongs to this second run.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// EXTRA_AUTO_UPDATE set to "1" makes the start load web_3 without asking, though the
		// progress dialog still appears.
		Intent auto = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
				.putExtra(StartActivity.EXTRA_AUTO_UPDATE, "1");
		Robolectric.buildActivity(StartActivity.class, auto).setup();
		main = AppRun.nextStartedActivity(20000);
		assertNotNull("the main screen was not started", main);
		assertTrue(ShadowDialog.getLatestDialog() instanceof UpdateProgressDialog);
		activity = Robolectric.buildActivity(EgcfFragmentActivity.class, main).setup().get();
		AppRun.settle(500);
		assertTrue(homeUrl(activity), homeUrl(activity).endsWith("/web/3/en/ihome.html"));
	}
}
