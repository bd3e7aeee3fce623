/*
 * Tests writing a text note and a photo note for job J1 from its detail screen's menu. The tapMenu
 * helper fires a menu item of the fragment in the left pane and returns whatever fragment is shown
 * after it. The row helper reads single values straight from SecureDatabase, so the test checks
 * both the screen and the stored rows. The camera is simulated: the test registers a fake capture
 * activity, writes a JPEG to the output file the app chose, and delivers the result by hand.
 */
package de.teldatix.android.eyeguidecf.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.guide2015.db.SecureDatabase;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;

import java.io.File;
import java.io.FileOutputStream;

/** Notes and photo notes, written from a detail screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class NoteEditFragmentTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AppRun app;
	/**
	 * The test body sets this before the first call to tapMenu, which reads it.
	 */
	private EgcfFragmentActivity activity;

	@Before
	public void startServer() throws Exception {
		app = new AppRun(folder.getRoot());
	}

	@After
	public void stopServer() {
		app.stop();
	}

	/**
	 * The helper asserts that the item is visible before firing it, so a hidden menu item fails
	 * here instead of doing nothing. It waits one second, then looks up the left pane again,
	 * because the action may swap the fragment there (detail to editor and back).
	 */
	private BaseFragment tapMenu(int itemId) throws InterruptedException {
		BaseFragment shown = (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.left_layout);
		assertTrue(activity.getMenuFor(shown).findItem(itemId).isVisible());
		activity.getMenuFor(shown).performIdentifierAction(itemId, 0);
		AppRun.settle(1000);
		return (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.left_layout);
	}

	/**
	 * The helper runs raw SQL and returns the first column of the first row, or null when nothing
	 * matches, which lets callers assert that a row is absent. The cursor is closed on both paths.
	 */
	private static String row(String sql) {
		Cursor cursor = SecureDatabase.getInstance().query(sql, null);
		String value = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return value;
	}

	@Test
	public void noteAndPhotoNoteAreKeptForTheItem() throws Exception {
		// a device with a camera app
		Application application = RuntimeEnvironment.getApplication();
		// Permission, camera feature and a resolvable ACTION_IMAGE_CAPTURE handler are all set up,
		// so the picture-note path finds a camera app to start.
		shadowOf(application).grantPermissions(android.Manifest.permission.CAMERA);
		shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera.app";
		camera.activityInfo.name = "camera.app.Capture";
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

		activity = app.start(null);
		activity.handleUri(Uri.parse("egcf://jobs?id=J1"));
		AppRun.settle(1500);

		// The fragment returned here is the editor that the add-note item opened in the left pane.
		Fragment editor = tapMenu(R.id.default_menu_add_note);
		assertTrue(editor instanceof NoteEditFragment);
		((EditText) editor.getView().findViewById(R.id.notes_text_note_edit)).setText("Ask about the salary");
		// Saving returns the left pane to the job detail, and the asserts below read that screen.
		Fragment detail = tapMenu(R.id.default_menu_save_note);
		// the detail shows the note below its title
		assertEquals("Ask about the salary", ((TextView) detail.getView().findViewById(R.id.notes_view)).getText().toString());
		assertEquals("Robot engineer", ((TextView) detail.getView().findViewById(R.id.job_details_title)).getText().toString());
		assertEquals("Ask about the salary", row("select TEXT from FAVOURITE_DB.FAVOURITES_NOTES where ENTITY_ID = 'J1'"));
		// a note makes the item a favourite with a note (4 | 16)
		assertEquals("20", row("select STATE from FAVOURITE_DB.FAVOURITES where ENTITY_ID = 'J1'"));
		// Opening the editor again must preload the stored note, not an empty field.
		editor = tapMenu(R.id.default_menu_add_note);
		assertEquals("Ask about the salary", ((EditText) editor.getView().findViewById(R.id.notes_text_note_edit)).getText().toString());
		// Cancel leaves the editor without saving, so the stored note stays as it is.
		tapMenu(R.id.default_menu_cancel_note);

		// the camera app writes the picture to the file it was given
		detail = tapMenu(R.id.default_menu_picture_note);
		// This is the intent the app launched for the camera; its EXTRA_OUTPUT tells where the
		// picture is to be written.
		ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The URI path starts with "/external_files/"; stripping that prefix maps it onto the
		// app's external files directory, so "/external_files/x.jpg" becomes
		// <externalFilesDir>/x.jpg.
		File picture = new File(application.getExternalFilesDir(null), output.getPath().substring("/external_files/".length()));
		FileOutputStream out = new FileOutputStream(picture);
		// A real 40x30 JPEG at quality 90 is written, so the file is a decodable image when the
		// app loads it.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The result carries no data intent, so the app has to take the picture from the output
		// file it chose itself.
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
		AppRun.settle(1000);
		// The stored path is the file's absolute path, which must equal the file the test wrote.
		assertEquals(picture.getAbsolutePath(), row("select FILE from FAVOURITE_DB.FAVOURITES_PIC_NOTES where ENTITY_ID = 'J1'"));
		EyeGuideCFGallery gallery = (EyeGuideCFGallery) detail.getView().findViewById(R.id.picture_notes_gallery);
		assertEquals(1, gallery.getAdapter().getCount());

		// a long press on the photo offers Delete, which removes the file and its row
		MotionEvent press = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
		gallery.onDown(press);
		gallery.onLongPress(press);
		// Item 0 of the dialog is Delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppRun.settle(500);
		assertFalse(picture.exists());
		// Because row returns null when no row matches, this checks that the picture's row is
		// gone.
		assertNull(row("select FILE from FAVOURITE_DB.FAVOURITES_PIC_NOTES where ENTITY_ID = 'J1'"));
	}
}
