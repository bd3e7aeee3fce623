package de.teldatix.android.eyeguidecf.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.teldatix.android.eyeguidecf.ServicePages.left;
import static de.teldatix.android.eyeguidecf.ServicePages.tap;

import android.net.Uri;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.ServicePages;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** Job 47: the voting link opens the remote voting page; its answers load in place, links to other pages are not followed. */
@RunWith(RobolectricTestRunner.class)
public class VotingWebViewFragmentTest {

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
	public void votingPageLoadsItsAnswersInPlaceOnly() throws Exception {
		EgcfFragmentActivity activity = ServicePages.open(app);
		tap(activity, "egcf://voting?url=" + Uri.encode("http://127.0.0.1:8765/files/voting.html"));
		VotingWebViewFragment voting = (VotingWebViewFragment) left(activity);
		WebView page = AppRun.find(voting.getView(), WebView.class);
		assertEquals("http://127.0.0.1:8765/files/voting.html", shadowOf(page).getLastLoadedUrl());
		shadowOf(page).pushEntryToHistory("http://127.0.0.1:8765/files/voting.html");
		tap(activity, "http://127.0.0.1:8765/files/voting.html?answer=2");
		assertEquals("http://127.0.0.1:8765/files/voting.html?answer=2", shadowOf(page).getLastLoadedUrl());
		tap(activity, "egcf://talks?title=Program");
		assertTrue(left(activity) == voting);
	}
}
