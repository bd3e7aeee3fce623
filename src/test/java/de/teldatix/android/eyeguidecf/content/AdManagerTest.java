/*
 * Drives three ad paths in one run. First, the start launches an interstitial; clicking its image
 * finishes it with a link result, which the main activity then opens. Second, a two-entry banner
 * on the info tab rotates and opens the page of the entry it shows. Third, a link carrying a
 * splashId launches a splash ad that finishes itself after a delay. Each started activity is built
 * by Robolectric from its recorded intent, because the shadow only records starts and runs none of
 * them.
 */
package de.teldatix.android.eyeguidecf.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.teldatix.android.eyeguidecf.ServicePages.left;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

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

import java.time.Duration;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.ServicePages;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.InterstitialActivity;
import de.teldatix.android.eyeguidecf.activities.SplashActivity;
import de.teldatix.android.eyeguidecf.guide2015.entitylist.EntityListFragment;
import de.teldatix.android.eyeguidecf.views.BannerView;

/** Job 43: the interstitial of the start, the rotating tab banner and the splash ad of a link show their pictures and lead to their pages. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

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
	public void adsShowTheirPicturesAndLeadToTheirPages() throws Exception {
		EgcfFragmentActivity activity = app.start(null);
		Intent interstitial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(InterstitialActivity.class.getName(), interstitial.getComponent().getClassName());
		InterstitialActivity ad = Robolectric.buildActivity(InterstitialActivity.class, interstitial).setup().get();
		assertEquals(View.VISIBLE, ad.findViewById(R.id.splash_close_view).getVisibility());
		ad.findViewById(R.id.splash_image).performClick();
		assertTrue(ad.isFinishing());
		Intent result = shadowOf(ad).getResultIntent();
		assertEquals("egcf://companies?title=Exhibitors", result.getStringExtra("egcfLink"));
		// The result is handed over by hand, followed by a pause and resume as on a device when
		// the ad closes. The left pane is checked only after both and a settle.
		shadowOf(activity).receiveResult(interstitial, Activity.RESULT_OK, result);
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnResume(activity);
		AppRun.settle(2000);
		assertTrue(String.valueOf(left(activity)), left(activity) instanceof EntityListFragment);

		ServicePages.infoTab(activity);
		BannerView banner = (BannerView) activity.findViewById(R.id.image_banner_right);
		assertEquals(View.VISIBLE, banner.getVisibility());
		int first = banner.getCurrentIndex();
		// Twelve seconds of main-looper time must move the banner to its other entry. With two
		// entries the new index is 1 - first, so 0 becomes 1 and 1 becomes 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		assertEquals(1 - first, banner.getCurrentIndex());
		banner.performClick();
		AppRun.settle(2000);
		// The targets are listed in banner index order, so the entry at 1 - first selects the page
		// its click should open.
		String[] pages = { "egcf://companies?title=Exhibitors", "egcf://talks?title=Program" };
		assertEquals(pages[1 - first], left(activity).getArguments().getString("uri"));

		activity.handleUri(Uri.parse("egcf://talks?title=Program&splashId=fair"));
		AppRun.settle(2000);
		Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("fair", splash.getStringExtra("id"));
		SplashActivity splashAd = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
		assertFalse(splashAd.isFinishing());
		// The splash is still open right after setup and finishing after six seconds of looper
		// time. That shows its own timer closes it with no click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(splashAd.isFinishing());
	}
}
