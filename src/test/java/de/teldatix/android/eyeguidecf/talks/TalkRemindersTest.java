package de.teldatix.android.eyeguidecf.talks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** Job 39: the timed notifications of push.plist and the reminders of favourite talks. */
@RunWith(RobolectricTestRunner.class)
public class TalkRemindersTest {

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

	/** "time text" of each alarm set, in order. */
	private static List<String> alarms(AlarmManager alarmManager) {
		// Uses the default time zone, as the expected times below do, so the check holds in any
		// zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		List<String> alarms = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			alarms.add(format.format(alarm.getTriggerAtMs()) + " " + intent.getStringExtra("text"));
		}
		return alarms;
	}

	@Test
	public void pushPlistAndFavouriteTalkRemindersNotify() throws Exception {
		EgcfFragmentActivity activity = app.start(null);
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Parsed with an explicit UTC offset, then shown in local time like the alarms.
		String opening = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(
				new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ").parse("2030-05-04T08:00+0000"));
		// Before any favourite, the only alarm is the push.plist one.
		assertEquals("[" + opening + " The fair opens in one hour.]", alarms(alarmManager).toString());

		// the second tap on a talk's star sets its reminder, 15 minutes before the start
		activity.handleUri(Uri.parse("egcf://talks?id=V100"));
		AppRun.settle(2500);
		// Two taps, each settled for 500 ms so one tap's work ends before the next.
		for (int i = 0; i < 2; i++) {
			activity.getSupportFragmentManager().findFragmentById(R.id.left_layout).getView()
					.findViewById(R.id.talk_details_title).performClick();
			AppRun.settle(500);
		}
		List<String> alarms = alarms(alarmManager);
		// The reminder is the second alarm; a start at 10:00 gives 09:45.
		assertEquals(alarms.toString(), "2030-05-04 09:45 Robots in small factories", alarms.get(1));

		// Fires the reminder directly rather than waiting for its time.
		shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).getScheduledAlarms().get(1));
		AppRun.settle(1000);
		List<Notification> shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Robots in small factories", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		// The notification opens the talk with reminder=1 added.
		assertEquals("egcf://talks?id=V100&reminder=1", open.getDataString());
	}
}
