/*
 * Runs the whole favourites sync through the app. A test account and the server's bookmark file
 * are written into the temporary folder that AppRun is built on. The test stars one exhibitor on
 * the device, opens the sign-in page in the app's web view, and posts the sign-in form directly.
 * It then hands the redirect back to the web view's client, which drives the sync. Afterwards it
 * checks both sides: the server file and the device's favourites, note, listener threads and
 * stored times.
 */
package de.teldatix.android.eyeguidecf.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.guide2015.db.SecureDatabase;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.favourite.FavouriteDatabase;
import de.teldatix.android.eyeguidecf.guide2015.manager.AuthTokenClient;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncCallback;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

/** Job 28: the favourites sync through an OAuth sign-in page and the JSON:API sync server. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteSyncFragmentTest {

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
	 * The JDK's HttpURLConnection refuses PATCH, which Android's sends; this lets it send PATCH
	 * in place of TRACE, so the app's request reaches the stand-in as on a device.
	 */
	private static void allowPatch() throws Exception {
		// The static methods list of HttpURLConnection cannot be written by reflection alone, so
		// the Unsafe instance is fetched and used to read and write the field by its base and
		// offset.
		Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
		Field unsafeField = unsafeClass.getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object unsafe = unsafeField.get(null);
		Field methods = HttpURLConnection.class.getDeclaredField("methods");
		Object base = unsafeClass.getMethod("staticFieldBase", Field.class).invoke(unsafe, methods);
		long offset = (Long) unsafeClass.getMethod("staticFieldOffset", Field.class).invoke(unsafe, methods);
		// The array is cloned so the JDK's own array is never changed in place; only the reference
		// stored in the field is swapped.
		String[] allowed = ((String[]) unsafeClass.getMethod("getObject", Object.class, long.class).invoke(unsafe, base, offset)).clone();
		// This works only while TRACE is still listed: a second call would get index -1 here and
		// throw.
		allowed[Arrays.asList(allowed).indexOf("TRACE")] = "PATCH";
		unsafeClass.getMethod("putObject", Object.class, long.class, Object.class).invoke(unsafe, base, offset, allowed);
	}

	/** Signs in on the stand-in's form as the web page would and returns where it redirects. */
	private static String signIn(String authorizationUrl, String user, String password) throws Exception {
		// Everything after the first '?' becomes the form body, and everything before it becomes
		// the address that is posted to.
		String query = authorizationUrl.substring(authorizationUrl.indexOf('?') + 1);
		HttpURLConnection form = (HttpURLConnection) new URL(authorizationUrl.substring(0, authorizationUrl.indexOf('?'))).openConnection();
		// Redirects are not followed, so the 302 and its Location header stay readable instead of
		// being replaced by the target's response.
		form.setInstanceFollowRedirects(false);
		form.setRequestMethod("POST");
		form.setDoOutput(true);
		OutputStream out = form.getOutputStream();
		// The user and password are appended without encoding, so they must not contain '&', '='
		// or other reserved characters.
		out.write((query + "&user=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
		out.close();
		assertEquals(302, form.getResponseCode());
		return form.getHeaderField("Location");
	}

	@Test
	public void signInThenSyncMergesTheBookmarks() throws Exception {
		allowPatch();
		// There is one account, anna, whose password is the one given to signIn below.
		Files.write(new File(folder.getRoot(), "accounts.properties").toPath(), "anna=secret\n".getBytes(StandardCharsets.UTF_8));
		new File(folder.getRoot(), "sync").mkdirs();
		// The server starts with two bookmarks the device lacks: F2 has a note and a time with a
		// +0000 offset, and F3 has a time ending in a literal Z.
		Files.write(new File(folder.getRoot(), "sync/anna.json").toPath(), ("{\"bookmarks\":[{\"item\":{\"type\":\"company\",\"id\":\"F2\"},"
				+ "\"note\":\"Ask about vans\",\"entryProperties\":{\"createdAt\":\"2030-01-01T10:00:00+0000\"}},"
				+ "{\"item\":{\"type\":\"company\",\"id\":\"F3\"},\"entryProperties\":{\"createdAt\":\"2030-01-01T12:30:00Z\"}}]}").getBytes(StandardCharsets.UTF_8));
		EgcfFragmentActivity activity = app.start(null);
		// F1 exists only on the device, so finding it in the server file later proves the upload
		// half of the merge.
		SyncManager.getInstance().saveState("F1", Exhibitor.class, "Alpha Robotics GmbH");
		// whether every change was reported on the main thread
		final List<Boolean> onMainThread = new ArrayList<>();
		SyncManager.getInstance().addListener(new SyncCallback() {
			@Override
			public void onObjectChanged(String objectId, Class objectType, Integer operation) {
				onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
			}

			@Override
			public void onSyncStarted() {
			}

			@Override
			public void onSyncFinished() {
			}
		});

		// This is the same URL the app builds from its sync config, so the page assertion below
		// can compare it exactly.
		String authorizationUrl = AuthTokenClient.getInstance().createService(AuthTokenClient.getSyncConfig()).getAuthorizationUrl();
		activity.handleUri(GuideUriBuilder.urlTitleUri(authorizationUrl, "Sync"));
		AppRun.settle(1000);
		FavoriteSyncFragment page = null;
		// If no FavoriteSyncFragment is attached, page stays null and the lookup below fails with
		// a NullPointerException.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof FavoriteSyncFragment) {
				page = (FavoriteSyncFragment) f;
			}
		}
		WebView webView = AppRun.find(page.getView(), WebView.class);
		assertEquals(authorizationUrl, shadowOf(webView).getLastLoadedUrl());

		String redirect = signIn(authorizationUrl, "anna", "secret");
		// Handing the redirect to the web view's client plays the part of the browser following
		// the sign-in redirect, which is where the app takes over and syncs.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
		AppRun.settle(3000);

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fav_sync_ok), ShadowToast.getTextOfLatestToast());
		String held = new String(Files.readAllBytes(new File(folder.getRoot(), "sync/anna.json").toPath()), StandardCharsets.UTF_8);
		assertTrue(held, held.contains("\"F1\""));
		// A nonzero state for F2 means the server's bookmark was merged into the local favourites.
		assertTrue(SyncManager.getInstance().getState("F2", Exhibitor.class) != 0);
		assertEquals("Ask about vans", SyncManager.getInstance().getNoteText("F2", Exhibitor.class));
		// The list must be non-empty, so the test fails if no change was reported at all, not only
		// if one was reported off the main thread.
		assertTrue(onMainThread.toString(), !onMainThread.isEmpty() && !onMainThread.contains(false));
		// the server's time, with a literal UTC marker, is kept
		Cursor modified = SecureDatabase.getInstance().query("select MODIFIED from " + FavouriteDatabase.FavouritesTable.tableName()
				+ " where ENTITY_ID = ?", new String[]{"F3"});
		assertTrue(modified.moveToFirst());
		// The 12:30 time from F3's createdAt comes back unchanged, with no zone shift, and is
		// written without the T and the Z.
		assertEquals("2030-01-01 12:30:00", modified.getString(0));
		modified.close();
	}
}
