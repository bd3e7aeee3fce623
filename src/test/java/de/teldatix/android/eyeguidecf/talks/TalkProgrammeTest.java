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
import android.widget.ListAdapter;
import android.widget.ListView;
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
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.view.CalendarView;

import java.util.ArrayList;
import java.util.List;

/** Job 11: the talk programme as the Program page links it. */
@RunWith(RobolectricTestRunner.class)
public class TalkProgrammeTest {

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

	/** The ids of the talks the list shows, in order; "-" for a section header. */
	private String talks(String uri) throws Exception {
		// Only the first ListView in the page is read.
		ListAdapter adapter = AppRun.find(open(uri).getView(), ListView.class).getAdapter();
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			ids.add(adapter.getItem(i) instanceof Lecture ? ((Lecture) adapter.getItem(i)).getId() : "-");
		}
		return ids.toString();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Job 11: the programme by date, by theme and by stand. */
	@Test
	public void programmeByDateThemeAndStand() throws Exception {
		// Two sections, with V103 ahead of V100: the list keeps programme order, not id order.
		assertEquals("[-, V103, V100, V101, -, V102]", talks("egcf://talks?title=All%20talks"));
		// Theme T6 holds all four talks, so it lists the same as the whole programme.
		assertEquals("[-, V103, V100, V101, -, V102]", talks("egcf://themes_talks?id=T6&title=Forum"));
		// Only V100 is at stand S1; its section header still shows.
		assertEquals("[-, V100]", talks("egcf://talks?atStand=S1"));
	}
}
