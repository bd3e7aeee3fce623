/*
 * Checks the favourites sync from start to finish, using files in the temporary folder. An
 * accounts file and one account's sync JSON are written before the app starts, and the device gets
 * its own favourite through SyncManager. The sync link then opens a confirm dialog and a password
 * dialog. A sign-in to an unknown account must raise the not-available toast. A right sign-in must
 * raise the success toast, after which favourites and notes have moved both ways. Each test builds
 * a fresh AppRun over the folder in startServer and stops it in stopServer.
 */
package de.teldatix.android.eyeguidecf.guide2015.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;

import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;

/** Job 27: the favourites sync with a fair account, from the favourites page's sync link. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteSyncTest {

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
	 * Parent directories are created first so nested paths such as the sync folder can be written.
	 * Files.write replaces any content already there.
	 */
	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Fills both fields of the same dialog and presses its positive button. The 3000 ms settle
	 * gives the sign-in time to finish before the caller reads the latest toast.
	 */
	private static void signIn(AlertDialog dialog, String user, String pass) throws InterruptedException {
		((EditText) dialog.findViewById(R.id.view_user_pass_input_user)).setText(user);
		((EditText) dialog.findViewById(R.id.view_user_pass_input_pass)).setText(pass);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(3000);
	}

	@Test
	public void syncMergesTheFavouritesOfDeviceAndAccount() throws Exception {
		// Properties format, one account per line as name=password; this is the only account that
		// can sign in.
		write(new File(folder.getRoot(), "accounts.properties"), "anna@fair.example=secret\n");
		// The account holds exhibitor F2 and a note on it, while the device will hold only F1, so
		// a correct merge must move data in each direction.
		write(new File(folder.getRoot(), "sync/anna@fair.example.json"),
				"{\"Exhibitors\":[{\"Id\":\"F2\",\"ModifiedDate\":\"2030-01-01 10:00:00\"}],"
						+ "\"ExhibitorNotes\":[{\"BelongsToId\":\"F2\",\"Text\":\"Ask about vans\",\"ModifiedDate\":\"2030-01-01 10:00:00\"}]}");
		EgcfFragmentActivity activity = app.start(null);
		// F1 exists only on the device; after the sync it must turn up in the account's file.
		SyncManager.getInstance().saveState("F1", Exhibitor.class, "Alpha Robotics GmbH");

		activity.handleUri(Uri.parse("egcf://favorites_sync"));
		AppRun.settle(500);
		// The first dialog, tagged "show", is confirmed with its positive button; that leads on to
		// the dialog tagged "passworddialog".
		FragmentManager fm = activity.getSupportFragmentManager();
		((AlertDialog) ((DialogFragment) fm.findFragmentByTag("show")).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(500);
		AlertDialog password = (AlertDialog) ((DialogFragment) fm.findFragmentByTag("passworddialog")).getDialog();

		// An account missing from the properties file is expected to give the http_not_available
		// text, not a separate wrong-password message.
		signIn(password, "bob@fair.example", "x");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.http_not_available), ShadowToast.getTextOfLatestToast());

		signIn(password, "anna@fair.example", "secret");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fav_sync_ok), ShadowToast.getTextOfLatestToast());
		// The account's file is read back to see whether the device favourite F1 was written into
		// it.
		String held = new String(Files.readAllBytes(new File(folder.getRoot(), "sync/anna@fair.example.json").toPath()), StandardCharsets.UTF_8);
		assertTrue(held, held.contains("\"F1\""));
		// A state other than 0 shows that F2 reached the device from the account.
		assertTrue(SyncManager.getInstance().getState("F2", Exhibitor.class) != 0);
		assertEquals("Ask about vans", SyncManager.getInstance().getNoteText("F2", Exhibitor.class));
	}
}
