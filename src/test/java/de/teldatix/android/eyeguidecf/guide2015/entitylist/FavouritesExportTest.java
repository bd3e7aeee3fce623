/*
 * Checks both ways of sharing favourites from the export page. The text share must list favourites
 * with their completion mark and notes in a fixed layout. The zip share must hold one text file
 * per note, placed under the exhibitor the entry belongs to. It also checks that leaving the page
 * while the zip is still being built shares nothing. Shares are observed as chooser intents the
 * application was asked to start.
 */
package de.teldatix.android.eyeguidecf.guide2015.entitylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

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
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.jobs.Job;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The favourites shared as text and as a zip of the notes. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesExportTest {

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

	/** The intent that the share chooser offers, after waiting for it. */
	private static Intent shared(Application application) throws InterruptedException {
		// This polls up to 50 times with 200 ms settles, about ten seconds in all, because the
		// share is started only after background work finishes.
		for (int i = 0; i < 50; i++) {
			Intent chooser = shadowOf(application).getNextStartedActivity();
			if (chooser != null) {
				assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
				// The chooser wraps the real share intent, and that inner intent is what the tests
				// inspect.
				return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			}
			AppRun.settle(200);
		}
		throw new AssertionError("nothing shared");
	}

	@Test
	public void favouritesAreSharedAsTextAndZip() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		EgcfFragmentActivity activity = app.start(null);
		// Activities started while the app was launching are cleared, so the first intent that
		// shared() sees can only come from a share button.
		shadowOf(application).clearNextStartedActivities();
		// a completed favourite and a favourite with a note
		SyncManager.getInstance().saveState("PR1", Product.class, "Gripper X");
		// Saving the same product a second time is what gives it the check mark asserted in the
		// shared text.
		SyncManager.getInstance().saveState("PR1", Product.class, "Gripper X");
		SyncManager.getInstance().saveState("J1", Job.class, "Robot engineer");
		SyncManager.getInstance().updateNote("J1", Job.class, "Robot engineer", "Ask about the salary");

		activity.handleUri(Uri.parse("egcf://fav_export?title=Export"));
		AppRun.settle(1500);
		Fragment export = activity.getSupportFragmentManager().findFragmentById(R.id.left_layout);
		assertTrue(export instanceof FavouritesExportFragment);

		export.getView().findViewById(R.id.fragment_favourites_export_share_text_button).performClick();
		String text = shared(application).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Gripper X \u2713"));
		// Lines end in CRLF, and a note is indented by three tabs under the title of its entry.
		assertTrue(text, text.contains("Robot engineer\r\n") && text.contains("\t\t\tAsk about the salary\r\n"));

		export.getView().findViewById(R.id.fragment_favourites_export_share_zip_button).performClick();
		Intent zip = shared(application);
		assertEquals("application/zip", zip.getType());
		Uri stream = zip.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream URI's path, minus its provider prefix, is the file's path relative to the
		// app's external files directory.
		File file = new File(application.getExternalFilesDir(null), stream.getPath().substring("/external_files/".length()));
		List<String> entries = new ArrayList<>();
		ZipFile zipFile = new ZipFile(file);
		for (ZipEntry entry : Collections.list(zipFile.entries())) {
			entries.add(entry.getName());
		}
		zipFile.close();
		// the note, in the folder of the job's exhibitor
		assertEquals("[Exhibitors/Alpha Robotics GmbH/Jobs/Robot engineer/Robot engineer.txt]", entries.toString());

		// a link that opens another page while the zip is being made: nothing is shared, no crash
		activity.handleUri(Uri.parse("egcf://fav_export?title=Export"));
		AppRun.settle(1500);
		export = activity.getSupportFragmentManager().findFragmentById(R.id.left_layout);
		// The zip is started and then the page is left at once, before the export has had time to
		// finish.
		export.getView().findViewById(R.id.fragment_favourites_export_share_zip_button).performClick();
		activity.handleUri(GuideUriBuilder.companyUri("F1"));
		AppRun.settle(1500);
		// No chooser may appear once the page is gone, and reaching this line shows that the
		// export finishing without its page caused no crash.
		assertNull(shadowOf(application).getNextStartedActivity());
	}
}
