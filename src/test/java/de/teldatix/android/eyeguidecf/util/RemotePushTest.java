package de.teldatix.android.eyeguidecf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static de.teldatix.android.eyeguidecf.ServicePages.left;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** Job 52: remote push is stubbed out by the original author; the test-device config link is kept, and warns when notifications are off. */
@RunWith(RobolectricTestRunner.class)
public class RemotePushTest {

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
	public void testDeviceLinkIsKeptAndWarnsWhenNotificationsAreOff() throws Exception {
		EgcfFragmentActivity activity = app.start(null);
		activity.handleUri(Uri.parse("egcf://settings"));
		AppRun.settle(1500);
		View settings = left(activity).getView();
		// The push row stays visible in settings.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.page_settings_common_push_row).getVisibility());

		// A new activity opened by the config link, as from outside; it stores the test-device id.
		Robolectric.buildActivity(EgcfFragmentActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("egcf://config?testDevice=device-1"))).setup();
		assertEquals("device-1", EyeGuideCFApp.getInstance().getStringPref("fcmTestDevice", ""));
		// Notifications are on, so no warning toast.
		assertTrue(!activity.getString(R.string.notifications_disabled_warning).equals(ShadowToast.getTextOfLatestToast()));

		// The switch turns notifications off.
		settings.findViewById(R.id.page_settings_common_push_switch).performClick();
		Robolectric.buildActivity(EgcfFragmentActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("egcf://config?testDevice=device-2"))).setup();
		assertEquals("device-2", EyeGuideCFApp.getInstance().getStringPref("fcmTestDevice", ""));
		// With notifications off the id is still stored, but a warning is shown.
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.notifications_disabled_warning)));
	}
}
