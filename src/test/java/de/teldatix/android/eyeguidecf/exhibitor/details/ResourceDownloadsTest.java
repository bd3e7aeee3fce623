/*
 * Serves a small PDF from the test server's files folder and clicks the resource button of the
 * Gripper X details. It checks that the file is stored locally byte for byte and opened as
 * application/pdf, and that the downloads list then shows it and opens the same URI again.
 */
package de.teldatix.android.eyeguidecf.exhibitor.details;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.vdrk.rokatech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.manager.DownloadDatabase;

import java.io.File;
import java.nio.file.Files;

/** Job 49: a resource download from a detail screen opens the file, which the downloads list then holds. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadsTest extends EntityPageRun {

	@Test
	public void resourceDownloadOpensTheFileAndListsItInDownloads() throws Exception {
		byte[] pdf = "%PDF-1.4 Gripper X data sheet".getBytes("UTF-8");
		File files = new File(app.serverFolder, "files");
		files.mkdirs();
		Files.write(new File(files, "gripper.pdf").toPath(), pdf);
		// Write permission for storage is granted beforehand, because the download writes a local
		// file.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// the user answered the download question with "remember"
		EyeGuideCFApp.getInstance().putStringPref("downloadResource", "true");

		open("egcf://products?title=Products");
		click("Gripper X");
		shown(R.id.product_details_extresbt).findViewById(R.id.product_details_extresbt).performClick();
		AppRun.settle(3000);
		Intent view = started(Intent.ACTION_VIEW);
		assertEquals("application/pdf", view.getType());
		File local = DownloadDatabase.getInstance().getLocalFile("http://127.0.0.1:8765/files/gripper.pdf");
		assertNotNull(local);
		// The stored bytes must match the served bytes exactly.
		assertArrayEquals(pdf, Files.readAllBytes(local.toPath()));

		open("egcf://favorites?type=downloads&title=Downloads");
		assertArrayEquals(new String[]{"Gripper X data sheet"}, names());
		click("Gripper X data sheet");
		// Opening the entry from the downloads list must view the same URI as the first open.
		assertEquals(view.getData(), started(Intent.ACTION_VIEW).getData());
	}
}
