package de.teldatix.android.eyeguidecf.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.io.File;
import java.lang.reflect.Field;

/** Job 40: after boot the receiver installs the content and sets the timed notifications; it shows notifications it is sent. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

	@Test
	public void bootInstallsContentAndNotificationsArrive() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Robolectric makes an instance of every manifest receiver up front, which registers itself as
		// the timed notification manager; on a device none exists at boot
		Field instance = TimedNotificationManager.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		// Clearing the static field makes the boot broadcast meet no timed notification manager,
		// as on a device.
		instance.set(null, null);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Polls up to 500 × 20 ms, about 10 seconds, for the config loading that the boot started.
		for (int i = 0; i < 500 && !EyeGuideCFApp.getInstance().isConfigLoaded(); i++) {
			AppRun.settle(20);
		}
		assertTrue(EyeGuideCFApp.getInstance().isConfigLoaded());
		assertTrue(new File(app.getFilesDir(), "web/1/en/ihome.html").isFile());
		// the timed notification of push.plist (the fair's opening) is set
		ShadowAlarmManager.ScheduledAlarm opening = shadowOf(alarms).getNextScheduledAlarm();
		assertNotNull(opening);
		// The trigger is compared to the millisecond against the UTC instant of the push.plist
		// entry.
		assertEquals(java.time.Instant.parse("2030-05-04T08:00:00Z").toEpochMilli(), opening.getTriggerAtMs());

		// a notification handed to the receiver is shown when its alarm goes off
		Notification notification = new Notification.Builder(app, "guide").setContentText("Welcome at hall 1").build();
		// The alarm is found by its ELAPSED_REALTIME_WAKEUP type, the last of that type being
		// taken. Its delay of 5 is not checked.
		SimpleBroadCastReceiver.scheduleNotification(notification, 5);
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
			if (a.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP) {
				alarm = a;
			}
		}
		assertNotNull(alarm);
		// Fires the pending intent by hand instead of advancing the clock.
		alarm.operation.send();
		AppRun.settle(200);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification: the opening alarm was never fired, so only this one is shown.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		assertEquals("Welcome at hall 1", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}
}
