package de.teldatix.android.eyeguidecf.talks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.guide2015.calendar.FavouritesCalendarFragment;
import de.teldatix.android.eyeguidecf.guide2015.calendar.ThemesCalendarFragment;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.manager.ErrorListener;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.guide2015.view.CalendarView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 13 (and the company appointments of job 11): the talks calendar of the Program page and the favourites calendar. */
@RunWith(RobolectricTestRunner.class)
public class TalksCalendarTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AppRun app;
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
		return AppRun.open(activity, uri, 2500);
	}

	/** What the day view shows: "group: talk ids" per column. */
	private static String shown(Fragment calendar) throws Exception {
		// The adapter is private to CalendarView and read by reflection; renaming the field breaks
		// this test.
		CalendarView view = AppRun.find(calendar.getView(), CalendarView.class);
		Field field = CalendarView.class.getDeclaredField("adapter");
		field.setAccessible(true);
		CalendarView.CalendarAdapter adapter = (CalendarView.CalendarAdapter) field.get(view);
		List<String> groups = new ArrayList<>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			List<String> ids = new ArrayList<>();
			for (Lecture talk : adapter.getGroupItems(g)) {
				ids.add(talk.getId());
			}
			groups.add(adapter.getGroupTitle(g) + ": " + ids);
		}
		return groups.toString();
	}

	@Test
	public void themeCalendarByDayAndFavouritesCalendar() throws Exception {
		Fragment calendar = open("egcf://calendar?id=T5&title=Program");
		assertTrue(calendar instanceof ThemesCalendarFragment);
		RadioGroup days = (RadioGroup) calendar.getView().findViewById(R.id.fragment_talks_themes_calendar_timeline_group);
		// Two day buttons, one per day with talks.
		assertEquals(2, days.getChildCount());
		// The first day is selected when the calendar opens.
		assertEquals("[Forum: [V103, V100, V101]]", shown(calendar));
		((RadioButton) days.getChildAt(1)).setChecked(true);
		assertEquals("[Forum: [V102]]", shown(calendar));

		// a favourite talk; a company appointment that the favourites sync brings opens as a talk and
		// shows in the favourites calendar
		open("egcf://talks?id=V101").getView().findViewById(R.id.talk_details_title).performClick();
		// The sync server accepts this account; its sync file brings one appointment, A1.
		Files.write(new File(app.serverFolder, "accounts.properties").toPath(), "anna=pw\n".getBytes("UTF-8"));
		new File(app.serverFolder, "sync").mkdirs();
		Files.write(new File(app.serverFolder, "sync/anna.json").toPath(), ("{\"Appointments\":[{\"Id\":\"A1\",\"BelongsToId\":\"F1\","
				+ "\"Date\":\"2030-05-04T12:00:00\",\"Subject\":\"Meeting Alpha\",\"Status\":\"confirmed\"}]}").getBytes("UTF-8"));
		// The listener does nothing; the result is checked after the settle below.
		SyncManager.getInstance().startSync("anna", "pw", new ErrorListener() {
			@Override
			public void onFailure(Exception exception, int responseCode) {
			}

			@Override
			public void onDone() {
			}
		});
		// 3000 ms lets the sync download and store the appointment.
		AppRun.settle(3000);
		View appointment = open("egcf://company_appointment?id=A1").getView();
		assertEquals("Meeting Alpha", ((TextView) appointment.findViewById(R.id.talk_details_title)).getText().toString());
		Fragment favourites = open("egcf://fav_calendar");
		assertTrue(favourites instanceof FavouritesCalendarFragment);
		// Only the ids are compared: "[X: [V101, A1]]" loses everything up to the last ": " and
		// the doubled bracket, giving "[V101, A1]".
		assertEquals("[V101, A1]", shown(favourites).replaceAll(".*: ", "").replace("]]", "]"));

		// a tap on the appointment's box opens its page
		CalendarView view = AppRun.find(favourites.getView(), CalendarView.class);
		Field boxes = CalendarView.class.getDeclaredField("boxes");
		boxes.setAccessible(true);
		// Box 1 is the appointment, second as in the order above.
		RectF box = ((List<RectF>) boxes.get(view)).get(1);
		// Down and up at the box centre, 50 ms apart, make a tap.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, box.centerX(), box.centerY(), 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, box.centerX(), box.centerY(), 0));
		AppRun.settle(2500);
		View page = activity.getSupportFragmentManager().findFragmentById(R.id.left_layout).getView();
		assertEquals("Meeting Alpha", ((TextView) page.findViewById(R.id.talk_details_title)).getText().toString());
	}
}
