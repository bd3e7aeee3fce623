/*
 * Checks the exportCalendar link on a web page. The program page loads events.html into the left
 * pane's WebView, and the link is then handed to the page's WebViewClient. The next started
 * activity must be an edit intent for a calendar event item, with the title decoded from the link,
 * a begin time at the start of the given day and the all-day flag set. Each test gets a fresh
 * AppRun over the temporary folder, stopped afterwards.
 */
package de.teldatix.android.eyeguidecf.talks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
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

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** Job 30: a page's exportCalendar link opens the calendar's editor for an all-day event. */
@RunWith(RobolectricTestRunner.class)
public class CalendarExportTest {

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
	public void pageLinkExportsTheDayToTheCalendar() throws Exception {
		EgcfFragmentActivity activity = app.start(null);
		activity.handleUri(Uri.parse("egcf://webview/events.html?isIndex=1&title=Program"));
		AppRun.settle(2000);
		WebView page = AppRun.find(activity.getSupportFragmentManager().findFragmentById(R.id.left_layout).getView(), WebView.class);
		// Only the end of the last loaded URL is compared; the assertion message shows the full
		// URL on failure.
		assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("/events.html"));

		// The %20 in the link must be decoded, giving the title "Fair opening".
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "egcf://exportCalendar?title=Fair%20opening&date=2030-05-04");
		// getNextStartedActivity returns the oldest intent not yet taken; if no activity was
		// started it is null and the next line fails.
		Intent calendar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("vnd.android.cursor.item/event", calendar.getType());
		assertEquals("Fair opening", calendar.getStringExtra(CalendarContract.Events.TITLE));
		// The expected begin is midnight of that day, parsed with the JVM's default time zone,
		// because SimpleDateFormat is given only a locale.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse("2030-05-04").getTime(),
				calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertTrue(calendar.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));
	}
}
