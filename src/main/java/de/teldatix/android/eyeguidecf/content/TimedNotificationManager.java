/*
 * Turns entries of the push config's "mapping" array and talk reminders for lectures into one-shot
 * alarms that broadcast back to this receiver, which posts the notification once content init is
 * done. A single registered INSTANCE listens to SyncManager; register schedules everything and
 * unregister cancels it. Config alarms use their mapping position as request code. Talk reminder
 * codes start at 1000 and are kept in "tmn_prefs" under "talkReminder_" plus the lecture id, with
 * a "talkNextIndex" counter, so they can be cancelled later.
 */
package de.teldatix.android.eyeguidecf.content;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.lecture.LectureQuery;
import de.teldatix.android.eyeguidecf.guide2015.lecture.TalkProvider;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncCallback;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUtils;
import de.teldatix.android.eyeguidecf.util.StringEntry;
import de.teldatix.android.eyeguidecf.util.NotificationBuilder;
import de.teldatix.android.eyeguidecf.util.Config;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public final class TimedNotificationManager extends BroadcastReceiver implements SyncCallback
{
	/**
	 * Shared by every TimedNotification built from a lecture; its time is set from the lecture
	 * start before each use.
	 */
	private static final Calendar CALENDAR = Calendar.getInstance();
	private static TimedNotificationManager INSTANCE = null;
	private SharedPreferences preferences;

	public TimedNotificationManager()
	{
		preferences = EyeGuideCFApp.getInstance().getSharedPreferences("tmn_prefs", Context.MODE_PRIVATE);
	}

	/**
	 * One scheduled notification that converts to and from an Intent. Its action tells a config
	 * push from a talk reminder.
	 */
	private final class TimedNotification
	{
		private final String action;
		private final String text;
		private final Uri url;
		private final Date date;
		private final Integer index;
		private final String id;
		private final String[] interests;

		/**
		 * Reads a mapping entry; the casts throw if a value has another type. The index is the
		 * entry's position in the mapping and becomes the request code.
		 */
		public TimedNotification(final Map<String, Object> item, final Integer index)
		{
			action = "de.teldatix.android.eyeguidecf.content.TimedNotificationManager.ACTION_TRIGGER_NOTIFICATION";
			text = (String) item.get("text");
			String url = (String) item.get("url");
			this.url = (url != null) ? Uri.parse(url) : null;
			date = (Date) item.get("date");
			id = (String) item.get("id");
			interests = (String[]) item.get("interests");
			this.index = index;
		}

		/**
		 * Rebuilt from a fired alarm's intent. Interests are not carried, and a missing date gives
		 * time 0.
		 */
		public TimedNotification(final Intent intent)
		{
			action = intent.getAction();
			text = intent.getStringExtra("text");
			String url = intent.getStringExtra("url");
			this.url = (url != null) ? Uri.parse(url) : null;
			date = new Date(intent.getLongExtra("date", 0));
			index = intent.getIntExtra("index", 0);
			id = intent.getStringExtra("id");
			interests = null;
		}

		/**
		 * The date is the lecture start moved back by the reminder amount in the reminder type's
		 * unit; for example, a 10:00 start with MINUTES_BEFORE and amount 15 gives 09:45. With any
		 * other type there is no offset.
		 */
		public TimedNotification(Lecture lecture, Integer index)
		{
			action = "de.teldatix.android.eyeguidecf.content.TimedNotificationManager.ACTION_TRIGGER_REMINDER";
			text = lecture.getTitle();
			url = GuideUriBuilder.reminderUri(lecture.getId());
			CALENDAR.setTime(lecture.getStart());
			int calendarField = reminderOffset();
			if (calendarField > 0)
			{
				CALENDAR.add(calendarField, -SyncManager.getInstance().getReminderAmount());
			}
			this.date = CALENDAR.getTime();
			this.index = index;
			id = lecture.getId();
			interests = null;
		}

		public boolean isReminder()
		{
			return "de.teldatix.android.eyeguidecf.content.TimedNotificationManager.ACTION_TRIGGER_REMINDER".equals(action);
		}

		private int reminderOffset()
		{
			switch (SyncManager.getInstance().getReminderType())
			{
				case MINUTES_BEFORE:
					return Calendar.MINUTE;
				case HOURS_BEFORE:
					return Calendar.HOUR_OF_DAY;
				case DAYS_BEFORE:
					return Calendar.DAY_OF_YEAR;
				default:
					return -1;
			}
		}

		public String getText()
		{
			return text;
		}

		public Uri getUrl()
		{
			return url;
		}

		public Date getDate()
		{
			return date;
		}

		public String getId()
		{
			return id;
		}

		/**
		 * An explicit intent to this class. PendingIntent matching ignores extras, so the action
		 * and component together with the request code (index) identify the alarm.
		 */
		public Intent toIntent()
		{
			Intent intent = new Intent(EyeGuideCFApp.getInstance().getApplicationContext(),
					TimedNotificationManager.class);
			intent.setAction(action);
			intent.putExtra("text", text);
			if (url != null)
			{
				intent.putExtra("url", url.toString());
			}
			intent.putExtra("date", date.getTime());
			intent.putExtra("index", index);
			if (id != null)
			{
				intent.putExtra("id", id);
			}
			return intent;
		}

		public boolean hasInterests()
		{
			return AppSettings.hasAnyInterest(interests);
		}
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final String action = (intent != null) ? intent.getAction() : null;
		// Talk reminders are shown even when push notifications are disabled; config pushes are
		// shown only when they are enabled.
		if (AppSettings.isPushNotificationsEnabled() ||
				"de.teldatix.android.eyeguidecf.content.TimedNotificationManager.ACTION_TRIGGER_REMINDER".equals(action))
		{
			if ("de.teldatix.android.eyeguidecf.content.TimedNotificationManager.ACTION_TRIGGER_NOTIFICATION".equals(action) ||
					"de.teldatix.android.eyeguidecf.content.TimedNotificationManager.ACTION_TRIGGER_REMINDER".equals(action))
			{
				// Posting waits until content init is done; progress and errors are ignored.
				EyeGuideCFApp.getInstance().getContentManager().addInitListener(new ContentCallback.ThrowableCallback()
				{
					@Override
					public void onInitDone()
					{
						showNotification(intent);
					}

					@Override
					public void onProgress(final PackInfo info, final ContentCallback.UpdateStage stage, final int progress, final int total) {}

					@Override
					public void onThrowable(final Throwable t) {}

					@Override
					public boolean isCancelled()
					{
						return false;
					}
				});
			}
		}
	}

	/**
	 * Returns true only when it creates the instance, so register adds the listener and schedules
	 * once per registration.
	 */
	private static boolean createIfAbsent()
	{
		if (INSTANCE == null)
		{
			// the receiver instances the system makes for each alarm are not the registered one
			INSTANCE = new TimedNotificationManager();
			return true;
		}

		return false;
	}

	public static void register()
	{
		if (createIfAbsent())
		{
			SyncManager.getInstance().addListener(INSTANCE);
			INSTANCE.rescheduleAll();
		}
	}

	public static void unregister()
	{
		if (INSTANCE != null)
		{
			SyncManager.getInstance().removeListener(INSTANCE);
			INSTANCE.cancelAllAlarms();
			INSTANCE = null;
		}
	}

	/**
	 * Like unregister and register, for alarms that depend on settings such as the interests;
	 * nothing happens while the manager is not registered.
	 */
	public static void cancelAll()
	{
		// Only cancels the alarms; the instance stays registered with SyncManager.
		if (INSTANCE != null)
		{
			INSTANCE.cancelAllAlarms();
		}
	}

	public static void scheduleAll()
	{
		if (INSTANCE != null)
		{
			INSTANCE.rescheduleAll();
		}
	}

	private void showNotification(final Intent intent)
	{
		final TimedNotification notification = new TimedNotification(intent);
		String notificationId = null;
		StringEntry[] data = null;
		// The id is passed as data and tracked only for config pushes with a non-empty id, never
		// for reminders.
		if (TextUtils.isEmpty(notification.getId()) == false && notification.isReminder() == false)
		{
			notificationId = notification.getId();
			data = new StringEntry[]{new StringEntry("EXTRA_TIMED_NOTIFICATION_ID", notificationId)};
		}
		final Notification n = NotificationBuilder.buildNotification(
				null,
				notification.getText(),
				notification.getUrl(),
				data,
				notification.isReminder() ? "reminder" : "push_local"
		);
		((NotificationManager) EyeGuideCFApp.getInstance().getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE)).notify(new Object().hashCode(), n);
		if (notification.isReminder() == false && TextUtils.isEmpty(notificationId) == false)
		{
			AnalyticsTracker.getInstance().trackLocalPushView(notificationId);
		}
	}

	void cancelAlarm(final AlarmManager alarmManager, final Intent intent)
	{
		// With FLAG_NO_CREATE the call returns null when no matching PendingIntent exists, so
		// nothing is cancelled then. The request code and intent must match those used in
		// scheduleAlarm.
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(EyeGuideCFApp.getInstance()
				.getApplicationContext(), intent.getIntExtra("index", 0), intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null)
		{
			alarmManager.cancel(pendingIntent);
		}
	}

	private void cancelAllAlarms()
	{
		// Rebuilds the config intents from the current config, then appends the stored reminder
		// intents, whose keys are removed along the way.
		ArrayList<Intent> intents = buildIntents(EyeGuideCFApp.getInstance().getPushConfig());
		intents = collectReminderIntents(intents);
		if (intents.isEmpty() == false)
		{
			final AlarmManager alarmManager = (AlarmManager) EyeGuideCFApp.getInstance()
					.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			for (Intent intent : intents)
			{
				cancelAlarm(alarmManager, intent);
			}
		}
	}

	private void scheduleAlarm(final AlarmManager alarmManager, final Intent intent)
	{
		// FLAG_CANCEL_CURRENT replaces any PendingIntent with the same request code, so the new
		// extras take effect.
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(EyeGuideCFApp.getInstance()
						.getApplicationContext(), intent.getIntExtra("index", 0), intent,
				PendingIntent.FLAG_ONE_SHOT
						| PendingIntent.FLAG_CANCEL_CURRENT);
		Long dateMillis = intent.getLongExtra("date", 0);
		// A date of 0 (missing extra) sets no alarm.
		if (dateMillis > 0)
		{
			AppUtils.setAlarm(alarmManager, AlarmManager.RTC_WAKEUP,
					dateMillis, pendingIntent);
		}
	}

	private void rescheduleAll()
	{
		ArrayList<Intent> intents = buildIntents(EyeGuideCFApp.getInstance().getPushConfig());
		// Stored reminders are cancelled and their keys dropped before addTalkAlarms resets the
		// counter and schedules them again.
		cancelStoredReminders();
		if (SyncManager.getInstance().isTalkRemindersEnabled())
		{
			intents = addTalkAlarms(intents);
		}
		if (intents.isEmpty() == false)
		{
			final AlarmManager alarmManager = (AlarmManager) EyeGuideCFApp.getInstance()
					.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			for (Intent intent : intents)
			{
				scheduleAlarm(alarmManager, intent);
			}
		}
	}

	private ArrayList<Intent> buildIntents(final Config config)
	{
		ArrayList<Intent> intents = new ArrayList<>();
		// Non-map entries are skipped, and only entries with a future date and a matching interest
		// are kept. Positions stay as they are, so for three entries where entry 1 has passed, the
		// intents carry indices 0 and 2.
		if (config != null && config.isEmpty() == false)
		{
			final Object[] mapping = config.getArray("mapping");
			if (mapping != null && mapping.length > 0)
			{
				for (int i = 0; i < mapping.length; i++)
				{
					final Object o = mapping[i];
					if (o instanceof Map == false)
					{
						continue;
					}
					final TimedNotificationManager.TimedNotification notification =
							new TimedNotificationManager.TimedNotification((Map<String, Object>) o, i);
					if (notification.getDate().getTime() > System.currentTimeMillis()
							&& notification.hasInterests())
					{
						intents.add(notification.toIntent());
					}
				}
			}
		}
		return intents;
	}

	private TimedNotification scheduleTalk(Lecture lecture)
	{
		// Takes the counter value, stores it for this lecture and bumps the counter only when the
		// reminder time is still ahead; past reminders use no index.
		int next = preferences.getInt("talkNextIndex", 0);
		TimedNotification notification = new TimedNotification(lecture, next);
		if (notification.getDate().getTime() < System.currentTimeMillis())
		{
			return null;
		}
		SharedPreferences.Editor editor = preferences.edit().putInt("talkReminder_"+lecture.getId(), next);
		editor.putInt("talkNextIndex", next+1).commit();
		return notification;
	}

	private void cancelTalkReminder(Lecture lecture)
	{
		int index = preferences.getInt("talkReminder_"+lecture.getId(),-1);
		// Talk indices start at 1000, so a missing key (-1) is skipped.
		if (index > 0)
		{
			// Rebuilt with the stored index; the date does not affect PendingIntent matching.
			TimedNotification notification = new TimedNotification(lecture, index);
			cancelAlarm((AlarmManager) EyeGuideCFApp.getInstance().getApplicationContext()
					.getSystemService(Context.ALARM_SERVICE), notification.toIntent());
			preferences.edit().remove("talkReminder_"+lecture.getId()).commit();
		}
	}

	private ArrayList<Intent> addTalkAlarms(ArrayList<Intent> intents)
	{
		// start talk alarms with index 1000
		preferences.edit().putInt("talkNextIndex", 1000).commit();
		Iterator<Entity> lectures = new TalkProvider().findAll(LoadMode.LIST).iterator();
		while (lectures.hasNext())
		{
			TimedNotification notification = scheduleTalk((Lecture) lectures.next());
			if (notification != null)
			{
				intents.add(notification.toIntent());
			}
		}
		return intents;
	}

	private ArrayList<Intent> collectReminderIntents(ArrayList<Intent> intents)
	{
		// The map also holds talkNextIndex; only talkReminder_ keys are handled, and keys whose
		// lecture is not found stay stored.
		Map<String, ?> storedReminders = preferences.getAll();
		LectureQuery query = new LectureQuery();
		SharedPreferences.Editor editor = preferences.edit();
		for (String key : storedReminders.keySet())
		{
			if (key.startsWith("talkReminder_"))
			{
				String id = key.substring("talkReminder_".length());
				Lecture lecture = (Lecture) query.find(LoadMode.LIST, id);
				if (lecture != null)
				{
					// The stored value is the int written by scheduleTalk.
					TimedNotification notification = new TimedNotification(lecture, (Integer) storedReminders.get(key));
					intents.add(notification.toIntent());
					editor.remove(key);
				}
			}
		}
		// All key removals are committed together after the loop.
		editor.commit();
		return intents;
	}

	@Override
	public void onSyncStarted()
	{}

	@Override
	public void onObjectChanged(String clazz, Class objectClass, Integer changeSet)
	{
		// clazz is passed as the id to find. Bit 8 decides the case; for example, changeSet 9
		// schedules and 4 cancels.
		if (objectClass == Lecture.class && SyncManager.getInstance().isTalkRemindersEnabled())
		{
			Lecture lecture = (Lecture) new LectureQuery().find(LoadMode.LIST, clazz);
			if (lecture != null)
			{
				if ((changeSet & 8) != 0)
				{
					// alert flag set: schedule a reminder for the talk
					TimedNotification notification = scheduleTalk(lecture);
					if (notification != null)
					{
						scheduleAlarm((AlarmManager) EyeGuideCFApp.getInstance().getApplicationContext()
								.getSystemService(Context.ALARM_SERVICE), notification.toIntent());
					}
				}
				else
				{
					// otherwise drop the stored reminder
					cancelTalkReminder(lecture);
				}
			}
		}
	}

	private void cancelStoredReminders()
	{
		ArrayList<Intent> intents = new ArrayList<>();
		intents = collectReminderIntents(intents);
		if (intents.isEmpty() == false)
		{
			final AlarmManager alarmManager = (AlarmManager) EyeGuideCFApp.getInstance()
					.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			for (Intent intent : intents)
			{
				cancelAlarm(alarmManager, intent);
			}
		}
	}

	@Override
	public void onSyncFinished()
	{
		// After each sync, talk reminders are cancelled and rebuilt from all talks; config pushes
		// are left alone.
		cancelStoredReminders();
		if (SyncManager.getInstance().isTalkRemindersEnabled())
		{
			ArrayList<Intent> intents = new ArrayList<>();
			intents = addTalkAlarms(intents);
			if (intents.isEmpty() == false)
			{
				final AlarmManager alarmManager = (AlarmManager) EyeGuideCFApp.getInstance()
						.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
				for (Intent intent : intents)
				{
					scheduleAlarm(alarmManager, intent);
				}
			}
		}
	}
}
