/*
 * Runs event beacon scanning through one static instance. start creates it, binds it to the
 * AltBeacon BeaconManager and starts the scanning service; stop undoes both. After the service
 * connects, each ranging pass waits for content initialization, maps every GuideBeacon to
 * configured groups and collects the actions along each group's parent chain. It filters them by
 * time window, interests, once flag and repeat timeout, then posts notifications. The same pass
 * announces locked products of the beacon's hall once per hall. Alarms at the event start and end
 * trigger starting or stopping through a broadcast receiver.
 */
package de.teldatix.android.eyeguidecf.beacon;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.text.TextUtils;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.content.ContentCallback;
import de.teldatix.android.eyeguidecf.content.PackInfo;
import de.teldatix.android.eyeguidecf.content.SimpleBroadCastReceiver;
import de.teldatix.android.eyeguidecf.database.CacheUtils;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.ProductHallQuery;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUtils;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;
import de.teldatix.android.eyeguidecf.util.NotificationBuilder;
import de.teldatix.android.eyeguidecf.util.StringEntry;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.service.BeaconService;

public final class BeaconScanner implements org.altbeacon.beacon.BeaconConsumer,
    MonitorNotifier, RangeNotifier {
  /**
   * Set by start and cleared by stop; while it is non-null, start builds no second scanner.
   */
  private static BeaconScanner instance;

  /**
   * Pairs an action with the group it was found in, because the action's key and so its
   * shown-state depend on that group's path.
   */
  static private final class PendingAction
      extends
      AbstractMap.SimpleEntry<BeaconGroup, BeaconAction> {
    public PendingAction(final BeaconGroup key, final BeaconAction value) {
      super(key, value);
    }

    public BeaconGroup getGroup() {
      return getKey();
    }

    public BeaconAction getAction() {
      return getValue();
    }

    public String getActionKey() {
      // Uppercased so it matches the name shouldShow builds for both the shown time and the once
      // flag.
      return getAction().buildKey(getGroup()).toUpperCase();
    }
  }

  private final Region                 region;
  private final BeaconManager          beaconManager;
  private final GuideBeaconParser      beaconParser;
  private final Context                context;
  private Map<String, BeaconGroup> groups;
  private final NotificationManager    notificationManager;

  /**
   * Wall-clock millis of the last demo trigger; the start value 0 lets the first check pass.
   */
  private long                         lastDemoTime = 0;

  /**
   * Non-null from the time start launches the scanning service; stop uses it to stop the service
   * and then clears it.
   */
  private Intent                       serviceIntent;

  /**
   * Set only when the manager calls back after bind, so setBackground has no effect before the
   * connection exists.
   */
  private boolean serviceConnected = false;

  private BeaconScanner(final Context applicationContext) {
    // Null identifiers match every beacon, so ranging covers all beacons the registered parsers
    // decode.
    region = new Region("EGCFBeaconRegion", null, null, null);
    context = applicationContext;
    beaconManager = BeaconManager.getInstanceForApplication(applicationContext);
    BeaconManager.setDistanceModelUpdateUrl(null);
    beaconParser = new GuideBeaconParser();
    // The parser is added to the shared manager here and removed again in stop. Only results that
    // arrive as GuideBeacon are processed by the ranging callback.
    beaconManager.getBeaconParsers().add(beaconParser);
    notificationManager = (NotificationManager) applicationContext
        .getSystemService(Context.NOTIFICATION_SERVICE);
    lastDemoTime = 0;
    loadGroups();
  }

  /**
   * Reads the "mapping" section; each top-level key becomes a root group stored under its
   * lowercased key. findGroups looks roots up by the beacon's UUID string as returned, without
   * changing its case. Without a mapping the map stays empty and no beacon matches. start checks
   * that the config exists before this runs.
   */
  private void loadGroups() {
    groups = new HashMap<String, BeaconGroup>();
    final Map<String, Object> mapping = (Map<String, Object>) EyeGuideCFApp.getInstance()
        .getBeaconConfig().get("mapping");
    if (mapping != null) {
      for (final Map.Entry<String, Object> pair : mapping.entrySet()) {
        groups.put(pair.getKey().toLowerCase(), new BeaconGroup(pair.getKey(),
            (Map<String, Object>) pair.getValue()));
      }
    }
  }

  // Demo mode fires at most once per minute.
  private boolean shouldRunDemo() {
    if ((Boolean) EyeGuideCFApp.getInstance()
        .getBeaconConfig()
        .getBoolean("demo", Boolean.FALSE)
        && System.currentTimeMillis() - lastDemoTime >= 60000) {
      // The time is updated only on a true result, so a false return keeps the window measured
      // from the previous demo.
      lastDemoTime = System.currentTimeMillis();
      return true;
    }
    return false;
  }

  private static Date getEventStart() {
    return (Date) (EyeGuideCFApp.getInstance().getBeaconConfig()
        .get("eventStartDate"));
  }

  private static Date getEventEnd() {
    return (Date) (EyeGuideCFApp.getInstance().getBeaconConfig()
        .get("eventEndDate"));
  }

  private static boolean isWithin(final Date start, final Date end) {
    final long now = System.currentTimeMillis();
    // A null bound becomes an open end through Long.MIN_VALUE or Long.MAX_VALUE, and both ends are
    // inclusive. For example, with no start and an end at 1000 ms, every now up to and including
    // 1000 counts as within.
    final long eventStart = (start == null) ? Long.MIN_VALUE : start
        .getTime();
    final long eventEnd = (end == null) ? Long.MAX_VALUE : end.getTime();
    return now >= eventStart && now <= eventEnd;
  }

  public static boolean isEventActive() {
    if (EyeGuideCFApp.getInstance().getBeaconConfig() == null) {
      return false;
    }
    return isWithin(getEventStart(), getEventEnd());
  }

  public static boolean isEventActiveWithLead() {
    if (EyeGuideCFApp.getInstance().getBeaconConfig() == null) {
      return false;
    }
    // Opens one day early, e.g. an event starting at noon counts as active from noon the day
    // before; a missing start date leaves the start open.
    final long leadMillis = TimeUnit.MILLISECONDS.convert(1,
        TimeUnit.DAYS);
        
    return isWithin(getEventStart() == null ? null : new Date(getEventStart().getTime() - leadMillis),
        getEventEnd());
  }

  /**
   * shouldShow compares this value with elapsed whole seconds, so the default 5000 means 5000
   * seconds, about 83 minutes. Any exception, such as a non-numeric "timeout" value, is logged and
   * yields the default.
   */
  private int getTimeout() {
    final int defaultValue = 5000;
    try {
      Number result = (Number) EyeGuideCFApp.getInstance().getBeaconConfig()
          .get("timeout");
      return result != null ? result.intValue() : defaultValue;
    }
    catch (final Exception e) {
      AppLog.logError(BeaconScanner.class, e);
      return defaultValue;
    }
  }

  private Date getLastShown(final String name) {
    final long timestamp = EyeGuideCFApp.getInstance().getSharedPreferences("beacon_conf",
        Context.MODE_PRIVATE).getLong(name, -1);
        
    // A missing entry reads as -1 and maps to null, so the action counts as never shown.
    return timestamp > 0 ? new Date(timestamp) : null;
  }

  /**
   * Stores the current time under the action key. commit writes synchronously before returning.
   */
  public void markShown(final String name) {
    EyeGuideCFApp.getInstance().getSharedPreferences("beacon_conf",
        Context.MODE_PRIVATE).edit()
        .putLong(name, (new Date()).getTime())
        .commit();
  }

  /**
   * Removes every entry in the "beacon_conf" preferences, so every action counts as never shown.
   */
  public static void clearShown() {
    EyeGuideCFApp.getInstance().getSharedPreferences("beacon_conf",
        Context.MODE_PRIVATE).edit()
        .clear().commit();
  }

  /**
   * The once check reads the string preference under the same uppercased key that processActions
   * writes it under.
   */
  private boolean shouldShow(final BeaconGroup group,
      final BeaconAction action) {
    // After the once check, the action must lie in its own window and match the user's interests.
    // Then it shows if it was never shown or if its timeout has passed.
    final String name = action.buildKey(group).toUpperCase();
    if (action.isOnce()
        && EyeGuideCFApp.getInstance().getStringPref(name, "false")
            .equals("true")) {
      return false;
    }
    if (isWithin(action.getStart(), action.getEnd())
        && action.hasInterests()) {
      final Date lastShown = getLastShown(name);
      // Elapsed millis are truncated to whole seconds and must strictly exceed the timeout. With
      // 5000, an elapsed 5000999 ms gives 5000 and still blocks, while 5001000 ms gives 5001 and
      // passes.
      return (lastShown == null || (System.currentTimeMillis() - lastShown
          .getTime()) / 1000 > getTimeout());

    }
    return false;
  }

  public boolean isServiceConnected() {
    return serviceConnected;
  }

  @Override
  public void onBeaconServiceConnect() {
    // Set before anything else, so setBackground can forward mode changes from now on.
    serviceConnected = true;
    beaconManager.setRangeNotifier(this);
    beaconManager.setMonitorNotifier(this);
    // Scans last 1100 ms, with pauses of 10000 ms in the foreground and 20000 ms in the
    // background. The manager starts in foreground mode.
    beaconManager.setForegroundScanPeriod(1100);
    beaconManager.setBackgroundScanPeriod(1100);
    beaconManager.setForegroundBetweenScanPeriod(10000);
    beaconManager.setBackgroundBetweenScanPeriod(20000);
    beaconManager.setBackgroundMode(false);

    try {
      // A RemoteException from either call is only logged; serviceConnected stays true.
      beaconManager.startMonitoringBeaconsInRegion(region);
      beaconManager.startRangingBeaconsInRegion(region);
    }
    catch (final RemoteException e) {
      AppLog.logError(e);
    }
  }

  /**
   * The three monitoring callbacks do nothing; all work happens in the ranging callback.
   */
  @Override
  public void didDetermineStateForRegion(final int state, final Region region) {
  }

  @Override
  public void didEnterRegion(final Region region) {
  }

  @Override
  public void didExitRegion(final Region region) {
  }

  /**
   * Returns the most specific groups first. It tries the child "minor_major" (minor 12 and major 3
   * give "12_3"), then the child "minor", then the root group itself. A UUID without a root group
   * yields an empty list.
   */
  private List<BeaconGroup> findGroups(final GuideBeacon beacon) {
    final List<BeaconGroup> result = new ArrayList<BeaconGroup>();
    final BeaconGroup rootGroup = groups.get(beacon.getUuid());
    if (rootGroup != null) {
      BeaconGroup child = rootGroup.getChild(String.format("%d_%d",
          beacon.getMinor(), beacon.getMajor()));
      if (child != null) {
        result.add(child);
      }
      child = rootGroup.getChild(Integer.toString(beacon.getMinor()));
      if (child != null) {
        result.add(child);
      }
      result.add(rootGroup);
    }

    return result;
  }

  private List<PendingAction> collectActions(BeaconGroup group) {
    final List<PendingAction> result = new ArrayList<PendingAction>();
    // Walks from the group up to the root and adds each in-window action, so a child's actions
    // come before its parent's. findGroups also returns the parents themselves, so one action can
    // be collected several times in a single pass. With a non-negative timeout, markShown on the
    // first hit makes shouldShow reject the repeats.
    while (group != null) {
      if (group.hasActions()) {
        for (final BeaconAction action : group.getActions()) {
          if (isWithin(action.getStart(), action.getEnd())) {
            result.add(new PendingAction(group, action));
          }
        }
      }
      group = group.getParent();
    }
    return result;
  }

  /**
   * The id travels as the "beaconActionId" extra. A non-zero trigger delay hands the notification
   * to SimpleBroadCastReceiver for later delivery; a zero delay posts it at once.
   */
  private void notifyAction(final PendingAction action, final String id) {

    final StringEntry notificationAction = new StringEntry(
        "beaconActionId", id);

    final Notification notification = NotificationBuilder.buildNotification(null,
        action.getAction().getText(), action
            .getAction().getUrl(), new StringEntry[] { notificationAction },
        "beacon", action.getAction()
            .getTriggerDelay());

    if (action.getAction().getTriggerDelay() != 0) {
      SimpleBroadCastReceiver.scheduleNotification(
          notification,
          action.getAction().getTriggerDelay());
    }
    else {
      // A new object's identity hash serves as the notification id, so successive notifications
      // usually do not replace one another.
      notificationManager.notify(new Object().hashCode(), notification);
    }
  }

  /**
   * For example, UUID "ab-cd" with minor 12 and major 3 gives "AB-CD_12_3". This is the beacon
   * label sent with the analytics event.
   */
  String beaconKey(final GuideBeacon beacon) {

    return beacon.getUuid().toUpperCase() + "_" + beacon.getMinor()
            + "_" + beacon.getMajor();
  }

  private void processActions(final List<PendingAction> actions,
      final GuideBeacon beacon) {
    // The action is marked shown before the notification check, so the repeat timeout and the once
    // flag apply even while push notifications are disabled. An empty configured id is replaced by
    // the action key.
    for (final PendingAction action : actions) {
      if (!shouldShow(action.getGroup(), action.getAction())) {
        continue;
      }
      final String actionKey = action.getActionKey();
      String actionId = action.getAction().getActionId();
      if (TextUtils.isEmpty(actionId)) {
        actionId = actionKey;
      }
      markShown(actionKey);
      if (AppSettings.isPushNotificationsEnabled()) {
        notifyAction(action, actionId);
        AnalyticsTracker.getInstance().trackBeaconView(actionId, beaconKey(beacon));
      }

      if (action.getAction().isOnce()) {
        EyeGuideCFApp.getInstance().putStringPref(actionKey, "true");
      }
    }
  }

  @Override
  public Context getApplicationContext() {
    return context;
  }

  @Override
  public void unbindService(final ServiceConnection connection) {
    context.unbindService(connection);
  }

  @Override
  public boolean bindService(final Intent intent, final ServiceConnection connection,
      final int flags) {
    return context.bindService(intent, connection, flags);
  }

  /**
   * Uses the first root group whose key starts with "demo" and, within it, the first child whose
   * key starts with "demo", both in HashMap iteration order. It posts one random action of that
   * child with the id "demo", then returns.
   */
  private void triggerDemo() {
    for (final BeaconGroup topLevel : groups.values()) {
      if (!topLevel.getKey().startsWith("demo")) {
        continue;
      }
      for (final BeaconGroup group : topLevel.getChildren().values()) {
        if (!group.getKey().startsWith("demo")) {
          continue;
        }
        final int randomAction = AppUtils
            .randomInRange(0, group.getActions().length - 1);
        final PendingAction action = new PendingAction(group,
            group.getActions()[randomAction]);
        notifyAction(action, "demo");
        return;
      }
    }
  }

  @Override
  public void didRangeBeaconsInRegion(final Collection<Beacon> beacons,
      final Region region) {
    // Leaving early here avoids registering an init listener for passes without beacons.
    if (beacons == null || beacons.size() <= 0) {
      return;
    }

    // Processing waits until content initialization is done. The callback captures this pass's
    // beacons, so it works on them even if it runs later.
    EyeGuideCFApp.getInstance().getContentManager()
        .addInitListener(new ContentCallback.ThrowableCallback() {
          
          @Override
          public void onInitDone() {
            // In demo mode a due demo replaces real processing for the whole pass.
            if (shouldRunDemo()) {
              triggerDemo();
              return;
            }
            if (beacons == null || beacons.size() <= 0
                || !isEventActive()) {
              return;
            }

            for (final Beacon beaconH : beacons) {
              if (!(beaconH instanceof GuideBeacon)) {
                continue;
              }

              final GuideBeacon beacon = (GuideBeacon) beaconH;
              List<BeaconGroup> groups = findGroups(beacon);
              if (groups != null) {
                for (BeaconGroup group : groups) {
                  List<PendingAction> actions = collectActions(group);
                  if (actions != null && actions.size() > 0) {
                    processActions(actions, beacon);
                  }
                }

                // A beacon without a hall key skips the unlock step. The versioned flag
                // "hall_clearance_<hall>" limits this step to once per hall. It is set even when
                // nothing was locked or notifications are off.
                final String hall = CacheUtils.firmToKey(beacon);
                if (hall != null && 
                    !EyeGuideCFApp.getInstance().getVersionedBoolean("hall_clearance_" + hall, false)) {
  
                  ArrayList<Entity> productList = new ProductHallQuery(hall).findAll(LoadMode.LIST);
                  ArrayList<Product> toUnlock = new ArrayList<Product>();
                  // Collects the hall's products that are not yet accessible; only their count is
                  // tracked and announced.
                  for (Product p : (ArrayList<Product>) (ArrayList) productList) {
                    if (p.isAccessible() == false)
                      toUnlock.add(p);
                  }
                  if (toUnlock.size() > 0) {
                    AnalyticsTracker.getInstance().trackInnovationUnlock("iBeacon", hall, toUnlock.size());
                    if (AppSettings.isPushNotificationsEnabled()) {
                      // Hall "*" uses the strings without a hall name. The singular form is chosen
                      // only for a count of 1; for example, 3 products in hall "5" use the plural
                      // hall string with 3 and "5".
                      final Notification notification = NotificationBuilder.buildNotification(
                          null,
                          hall.equals("*") ? context.getString(
                              toUnlock.size() == 1 ? R.string.ig_innovation_unlocked
                                                   : R.string.ig_innovations_unlocked, 
                              toUnlock.size()
                          ) : context.getString(
                              toUnlock.size() == 1 ? R.string.ig_innovation_unlocked_hall
                                                   : R.string.ig_innovations_unlocked_hall,
                              toUnlock.size(), hall),
                          GuideUriBuilder.innovationHallUri(hall),
                          null, "beacon");
                                          
                      notificationManager.notify(new Object().hashCode(), notification);
                    }
                  }
                  EyeGuideCFApp.getInstance().putVersionedBoolean("hall_clearance_" + hall, true);
                }
              }
            }
          }
  
          @Override
          public void onThrowable(Throwable throwable) {
            // After a throwable the same callback registers itself again, so this pass's beacons
            // are processed on a later successful initialization.
            EyeGuideCFApp.getInstance().getContentManager().addInitListener(this);
          }

          @Override
          public void onProgress(PackInfo pi, ContentCallback.UpdateStage us, int done, int total) {
          }

          @Override
          public boolean isCancelled() {
            return false;
          }

        });
  }

  private static boolean checkConfig() {
    if (EyeGuideCFApp.getInstance().getBeaconConfig() == null) {
      AppLog.logWarning("Beacon config is null");
      return false;
    }
    return true;
  }

  /**
   * Setup runs only while no instance exists, so repeated calls return true without binding again.
   * Outside the event window, a start alarm is set if the start lies ahead. stop then disposes of
   * the new instance, and the method returns false.
   */
  public static boolean start(final Context applicationContext) {
    if (!checkConfig()) {
      return false;
    }
    if (instance == null) {
      instance = new BeaconScanner(applicationContext);

      if (!isEventActive()) {
        // Nothing is scheduled if the config has no eventStartDate.
        if (instance.getEventStart() != null
            && System.currentTimeMillis() < instance.getEventStart().getTime()) {
          instance.scheduleStart();
        }
        stop();
        return false;
      }

      // bind leads to onBeaconServiceConnect, which sets the notifiers and starts ranging.
      instance.beaconManager.bind(instance);

      LogManager.setLogger(AppLog.getLogger());
      try {
        if (instance.serviceIntent == null) {
          instance.serviceIntent = new Intent(EyeGuideCFApp.getInstance().getApplicationContext(), BeaconService.class);
          EyeGuideCFApp.getInstance().getApplicationContext().startService(instance.serviceIntent);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        return false;
      }

      // A configured end sets an alarm that later stops scanning.
      if (getEventEnd() != null) {
        instance.scheduleEnd();
      }
    }

    return true;
  }

  /**
   * Removes the parser, unbinds, stops the service and clears the instance, so the next start
   * builds a fresh scanner.
   */
  public static void stop() {
    if (instance != null) {
      instance.beaconManager.getBeaconParsers().remove(instance.beaconParser);
      instance.beaconManager.unbind(instance);
      if (instance.serviceIntent != null) {
        EyeGuideCFApp.getInstance().getApplicationContext().stopService(instance.serviceIntent);
        instance.serviceIntent = null;
      }
      instance = null;
    }
  }

  /**
   * Sets a one-shot wake-up alarm at the event start that broadcasts START_ACTION. The end alarm
   * uses the same request code 0, but its intent carries a different action, so the two
   * PendingIntents stay distinct.
   */
  private void scheduleStart() {
    final Intent intent = new Intent(EyeGuideCFApp
        .getInstance().getApplicationContext(),
        SimpleBroadCastReceiver.class);
    intent.setAction(SimpleBroadCastReceiver.START_ACTION);
    final PendingIntent alarmIntent = PendingIntent
        .getBroadcast(EyeGuideCFApp
            .getInstance().getApplicationContext(), 0, intent,
            PendingIntent.FLAG_ONE_SHOT);

    final AlarmManager alarmManager = (AlarmManager) EyeGuideCFApp
        .getInstance()
        .getSystemService(android.content.Context.ALARM_SERVICE);

    final Calendar calendar = Calendar.getInstance();
    calendar.setTime(instance.getEventStart());
    alarmManager.set(AlarmManager.RTC_WAKEUP,
        calendar.getTimeInMillis(), alarmIntent);
  }

  private void scheduleEnd() {
    final Intent intent = new Intent(EyeGuideCFApp
        .getInstance().getApplicationContext(),
        SimpleBroadCastReceiver.class);
    intent.setAction(SimpleBroadCastReceiver.STOP_ACTION);
    final PendingIntent alarmIntent = PendingIntent
        .getBroadcast(EyeGuideCFApp
            .getInstance().getApplicationContext(), 0, intent,
            PendingIntent.FLAG_ONE_SHOT);

    final AlarmManager alarmManager = (AlarmManager) EyeGuideCFApp
        .getInstance()
        .getSystemService(android.content.Context.ALARM_SERVICE);

    final Calendar calendar = Calendar.getInstance();
    calendar.setTime(instance.getEventEnd());
    alarmManager.set(AlarmManager.RTC_WAKEUP,
        calendar.getTimeInMillis(), alarmIntent);
  }

  /**
   * Ignored before the service connects and after stop.
   */
  public static void setBackground(final boolean background) {
    if (instance != null && instance.isServiceConnected()) {
      instance.beaconManager.setBackgroundMode(background);
    }
  }

}
