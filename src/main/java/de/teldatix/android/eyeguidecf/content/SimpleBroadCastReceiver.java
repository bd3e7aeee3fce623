/*
 * Dispatches system and app broadcasts by action. Boot starts content init, or retries a minute
 * later while external storage is not ready. Shutdown and quick power-off are only logged, and a
 * locale change ends the process. Start and stop actions drive the BLE service, and Bluetooth
 * turning on restarts it when allowed. scheduleNotification wraps a Notification in an intent for
 * this receiver and sets a wakeup alarm, so the SHOW_NOTIFICATION branch posts it later.
 */
package de.teldatix.android.eyeguidecf.content;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.util.AppUtils;

import java.util.concurrent.TimeUnit;

public final class SimpleBroadCastReceiver extends BroadcastReceiver
{
	public static String START_ACTION = "START_BEACON_SERVICE";
	public static String STOP_ACTION = "STOP_BEACON_SERVICE";
	public static String SHOW_NOTIFICATION_ACTION = "SHOW_NOTIFICATION_SERVICE";
	private static String EXTRA_NOTIFICATION = "notification";

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		// A null intent gives a null action, which no branch matches because every comparison
		// calls equals on the constant.
		final String action = (intent != null) ? intent.getAction() : null;
		if (Intent.ACTION_BOOT_COMPLETED.equals(action))
		{
			AppLog.info("-- EGCF Boot init --");
			// While the directory is null, the whole onReceive runs again after a minute with the
			// same context and intent, repeating each minute until storage is ready; Handler()
			// binds to the calling thread's Looper.
			if (EyeGuideCFApp.getInstance().getExternalFilesDir(null) == null)
			{
				// let's wait 60sec for the sdcard to become ready
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						onReceive(context, intent);
					}
				}, TimeUnit.MINUTES.toMillis(1));
			}
			else
			{
				EyeGuideCFApp.getInstance().getContentManager().addInitListener(null);
			}
		}
		else if (Intent.ACTION_SHUTDOWN.equals(action))
		{
			AppLog.warn("-- ACTION_SHUTDOWN received --");
		}
		else if ("android.intent.action.QUICKBOOT_POWEROFF".equals(action))
		{
			AppLog.warn("-- QUICKBOOT_POWEROFF received --");
		}
		else if (Intent.ACTION_LOCALE_CHANGED.equals(action))
		{
			AppLog.info("-- locale changed, exiting --");
			// Ends the whole process rather than updating it in place.
			System.exit(0);
		}
		else if (START_ACTION.equals(action))
		{
			EyeGuideCFApp.getInstance().startBleService();
		}
		else if (STOP_ACTION.equals(action))
		{
			EyeGuideCFApp.getInstance().stopBleService();
		}
		else if (SHOW_NOTIFICATION_ACTION.equals(action))
		{
			final NotificationManager notificationManager =
					(NotificationManager) EyeGuideCFApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			// This extra is set by scheduleNotification under the same key.
			final Notification notification = intent.getParcelableExtra(EXTRA_NOTIFICATION);
			// The identity hash of a new object serves as the notification id, so successive
			// notifications normally do not replace one another.
			notificationManager.notify(new Object().hashCode(), notification);
		}
		else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
		{
			// Defaults to -1 when the extra is missing, which never equals STATE_ON.
			final int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			if (newState == BluetoothAdapter.STATE_ON)
			{
				// only perform if ble is available && service is enabled by the user
				if (EyeGuideCFApp.getInstance().isBleServiceAvailable() && 
						EyeGuideCFApp.getInstance()
							.getBooleanPref("bleServiceEnabled", true))
				{
					EyeGuideCFApp.getInstance().startBleService();
				}
			}
		}
	}

	public static void scheduleNotification(final Notification notification, final int secondsToShow)
	{
		// Adds one to the last stored code, so the first call uses 1. It becomes the PendingIntent
		// request code, so each scheduled notification gets its own PendingIntent instead of
		// replacing an earlier one with the same action.
		final int notificationId = EyeGuideCFApp.getInstance()
				.getIntPref("notification_last_used_code", 0) + 1;
		final Intent notificationIntent = new Intent(EyeGuideCFApp.getInstance().getApplicationContext(),
				SimpleBroadCastReceiver.class);
		notificationIntent.putExtra(EXTRA_NOTIFICATION, notification);
		notificationIntent.setAction(SHOW_NOTIFICATION_ACTION);
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(EyeGuideCFApp.getInstance()
				.getApplicationContext(), notificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
		// Stores the code just used, so the next call gets one more.
		EyeGuideCFApp.getInstance().putIntPref("notification_last_used_code", notificationId);
		final AlarmManager alarmManager = (AlarmManager) EyeGuideCFApp.getInstance().getSystemService(Context.ALARM_SERVICE);
		// Elapsed-realtime time keeps counting in sleep and the WAKEUP type wakes the device; for
		// example, secondsToShow 30 fires 30000 ms after now.
		AppUtils.setAlarm(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + secondsToShow * 1000,
				pendingIntent);
	}
}
