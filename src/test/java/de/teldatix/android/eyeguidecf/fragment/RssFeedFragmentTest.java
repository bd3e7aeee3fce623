/*
 * Checks the news feed built from text files. The item helper writes files into the feeds/news
 * folder under the temporary root and dates them by modification time. After start, the home
 * page's WebView gets the unread count through a JavaScript call. The reader lists the items
 * newest first below its header rows, and a tap opens an item as a web page.
 */
package de.teldatix.android.eyeguidecf.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;

import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.content.FeedRepository;
import de.teldatix.android.eyeguidecf.util.FeedParser.FeedItem;

/** Job 37: the news feed: unread count on the home page, the list of items, an item opened. */
@RunWith(RobolectricTestRunner.class)
public class RssFeedFragmentTest {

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
	 * The first line of each file is what the list shows as the item's plain title. The file's
	 * modification time stands in for the item's date and decides the order.
	 */
	private void item(String name, String text, long time) throws Exception {
		File file = new File(folder.getRoot(), "feeds/news/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		file.setLastModified(time);
	}

	@Test
	public void feedShowsItsItemsNewestFirst() throws Exception {
		// The doors item is two hours old (7,200,000 ms) and the plan item one hour old (3,600,000
		// ms), so the plan item must come first.
		long now = System.currentTimeMillis();
		item("doors.txt", "Doors open at nine\n\nThe halls open at 9:00 every day.", now - 7200000);
		item("plan.txt", "New hall plan\n\nHall 2 has a new forum next to the entrance.", now - 3600000);
		EgcfFragmentActivity activity = app.start(null);
		AppRun.settle(2000);

		// the home page shows how many items are new
		WebView home = AppRun.find(activity.getSupportFragmentManager().findFragmentById(R.id.left_layout).getView(), WebView.class);
		// onPageFinished is called by hand, since Robolectric does not finish page loads; that
		// makes the client push the count, which becomes the last loaded URL.
		shadowOf(home).getWebViewClient().onPageFinished(home, shadowOf(home).getLastLoadedUrl());
		assertEquals("javascript: setRSSCount(0,2);", shadowOf(home).getLastLoadedUrl());

		activity.handleUri(Uri.parse("egcf://rss_reader?index=0&title=News"));
		AppRun.settle(2000);
		ListView list = AppRun.find(activity.getSupportFragmentManager().findFragmentById(R.id.left_layout).getView(), ListView.class);
		// Header rows come first in the adapter, so item positions are offset by the header count.
		int first = list.getHeaderViewsCount();
		assertEquals(first + 2, list.getAdapter().getCount());
		assertEquals("New hall plan", ((FeedItem) list.getAdapter().getItem(first)).getPlainTitle());
		assertEquals("Doors open at nine", ((FeedItem) list.getAdapter().getItem(first + 1)).getPlainTitle());
		// The reader built its list from the files; this asserts that the repository counted no
		// request for feed 0.
		assertEquals(0, FeedRepository.getInstance().getRequestCount(0));

		// a tap on the first item opens it
		list.performItemClick(list.getChildAt(first), first, list.getAdapter().getItemId(first));
		AppRun.settle(1000);
		Fragment opened = activity.getSupportFragmentManager().findFragmentById(R.id.left_layout);
		WebView page = AppRun.find(opened.getView(), WebView.class);
		// The item may be shown with either loadDataWithBaseURL or loadData; the loadData text can
		// be URL-encoded, so it is decoded before the search.
		String shown = shadowOf(page).getLastLoadDataWithBaseURL() != null ? shadowOf(page).getLastLoadDataWithBaseURL().data
				: Uri.decode(shadowOf(page).getLastLoadData().data);
		assertTrue(shown, shown.contains("New hall plan"));
	}
}
