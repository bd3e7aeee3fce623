package de.teldatix.android.eyeguidecf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabWidget;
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

import standin.GuideServer;

/** The start as its users run it: packs install, configs load, the main screen opens. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private GuideServer server;

	@Before
	public void startServer() throws Exception {
		server = new GuideServer(folder.getRoot());
		server.start(GuideServer.PORT);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static Intent runUntilStarted(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(20);
		}
		return null;
	}

	static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void startInstallsThePacksAndOpensTheHomeScreen() throws Exception {
		Robolectric.buildActivity(StartActivity.class).setup();
		Intent main = runUntilStarted(20000);
		assertNotNull("the main screen was not started", main);
		assertEquals(EgcfFragmentActivity.class.getName(), main.getComponent().getClassName());

		EgcfFragmentActivity activity = Robolectric.buildActivity(EgcfFragmentActivity.class, main).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			titles.append(i > 0 ? ", " : "").append(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_indicator_text)).getText());
		}
		Fragment left = activity.getSupportFragmentManager().findFragmentById(R.id.left_layout);
		WebView page = findWebView(left.getView());
		String url = page == null ? null : shadowOf(page).getLastLoadedUrl();
		System.out.println("first screen: tabs [" + titles + "], " + left.getClass().getSimpleName() + " showing " + url);
		assertEquals("Home, Program, Hall plan, Search, Favourites, Info", titles.toString());
		assertTrue(url, url.endsWith("/web/1/en/ihome.html"));
	}
}
