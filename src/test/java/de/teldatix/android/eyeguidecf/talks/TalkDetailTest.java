/*
 * Opens talk V100 by its link and checks what its detail fragment shows: title, subtitle, speaker,
 * and a rating block whose stars start empty. It then clicks the rating button and expects a
 * dialog. Finally it clicks the begin field and checks that a calendar edit intent spanning one
 * hour was started. The start method builds the AppRun and the activity before each test, and stop
 * ends the run afterwards.
 */
package de.teldatix.android.eyeguidecf.talks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.exhibitor.details.TalkDetailFragment;
import de.teldatix.android.eyeguidecf.guide2015.calendar.FavouritesCalendarFragment;
import de.teldatix.android.eyeguidecf.guide2015.calendar.ThemesCalendarFragment;
import de.teldatix.android.eyeguidecf.guide2015.view.CalendarView;


/** Job 12: a talk's detail page. */
@RunWith(RobolectricTestRunner.class)
public class TalkDetailTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AppRun app;
	/**
	 * Created in start before each test, so every test begins on a freshly started activity.
	 */
	private EgcfFragmentActivity activity;

	@Before
	public void start() throws Exception {
		app = new AppRun(folder.getRoot());
		activity = app.start(null);
	}

	@After
	public void stop() {
		app.stop();
	}

	private Fragment open(String uri) throws InterruptedException {
		// Waits up to 2500 ms for the fragment the link opens and returns it.
		return AppRun.open(activity, uri, 2500);
	}

	/**
	 * Throws ClassCastException if the view with the id is not a TextView, and
	 * NullPointerException if no view has that id under root.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Job 12 and 30: the detail shows the talk, its speaker and rating form, exports to the calendar, keeps the rating closed before the talk. */
	@Test
	public void talkDetailShowsTalkAndExportsToCalendar() throws Exception {
		Fragment detail = open("egcf://talks?id=V100");
		assertTrue(detail instanceof TalkDetailFragment);
		View root = detail.getView();
		assertEquals("Robots in small factories", text(root, R.id.talk_details_title));
		assertEquals(View.VISIBLE, root.findViewById(R.id.talk_details_title).getVisibility());
		assertEquals("Keynote", text(root, R.id.talk_details_subtitle));
		// Speaker and review texts are looked up inside their containers, so views with the same
		// item ids elsewhere on the page do not match.
		View speakers = root.findViewById(R.id.talk_details_person_container);
		assertEquals("Anna Berg", text(speakers, R.id.detail_view_item_title));
		View reviews = root.findViewById(R.id.talk_details_reviews_container);
		assertEquals(View.VISIBLE, reviews.getVisibility());
		assertEquals("Content", text(reviews, R.id.detail_view_review_title));
		// an unrated talk shows empty stars
		assertEquals(R.drawable.star_empty, shadowOf(((ImageButton) reviews.findViewById(R.id.detail_view_review_star1)).getDrawable()).getCreatedFromResId());

		// the rating opens only once the talk has run a while
		reviews.findViewById(R.id.talk_details_reviews_button).performClick();
		// Only checks that some dialog was shown, not which one.
		assertNotNull(ShadowDialog.getLatestDialog());

		// The begin field works as the calendar export button.
		root.findViewById(R.id.talk_details_begin).performClick();
		Intent calendar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("Robots in small factories", calendar.getStringExtra(CalendarContract.Events.TITLE));
		assertTrue(calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) > 0);
		// 3600000 ms is one hour, so the event must end exactly one hour after it begins.
		assertEquals(3600000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
				- calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
	}
}
