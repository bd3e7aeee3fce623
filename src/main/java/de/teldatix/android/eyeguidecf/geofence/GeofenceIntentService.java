/*
 * Handles the geofence transition intents that Play services delivers through the PendingIntent
 * that GeofenceRegistrar registers, and turns them into user notifications. It reads the event
 * window, zones and timeout from the GeofenceManager singleton. For each triggering geofence it
 * looks up the zone and filters that zone's actions. Matching actions go to notifyAction.
 * Per-action state (a shown flag and a last-trigger timestamp) is kept in app preferences under
 * the key from ZoneAction.buildKey.
 */
package de.teldatix.android.eyeguidecf.geofence;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.content.ContentCallback;
import de.teldatix.android.eyeguidecf.content.PackInfo;
import de.teldatix.android.eyeguidecf.content.SimpleBroadCastReceiver;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.NotificationBuilder;
import de.teldatix.android.eyeguidecf.util.StringEntry;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * As an IntentService, onHandleIntent runs on a worker thread and handles queued intents one at a
 * time.
 */
public class GeofenceIntentService extends IntentService {

    public GeofenceIntentService() {
        super("Geofencing Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {


        // A missing event date or an empty zone map means geofencing was never configured, for
        // example after loadConfig received a null config, so the callback is ignored.
        if (GeofenceManager.getInstance().getEventStart() == null ||
                GeofenceManager.getInstance().getEventEnd() == null ||
                GeofenceManager.getInstance().getZones() == null ||
                GeofenceManager.getInstance().getZones().isEmpty()) {
            try {
                AppLog.log("Geofence callback although geofence is not configured!");
                AppLog.debug("intent:" + intent.toString());
            } catch (Exception ignored) {}

            return;
        }

        if (intent == null) {
            try {
                AppLog.debug("Geofence callback: intent is null!");
            } catch (Exception ignored) {}
            return;

        }

        // The after and before checks are strict, so an event at exactly the start or end instant
        // is ignored.
        Date now = Calendar.getInstance().getTime();

        // only react while the configured event is running
        if ((now.after(GeofenceManager.getInstance().getEventStart())) && (now.before(GeofenceManager.getInstance().getEventEnd()))) {


            // A Play services error in the event ends handling silently, and nothing is logged.
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

            if (geofencingEvent.hasError()) {
                return;
            }

            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


            int geofenceTransition = geofencingEvent.getGeofenceTransition();


            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            for (Geofence g : triggeringGeofences) {

                // Request ids are zone specs, and those are also the map keys, so a lookup fails
                // only when the zone map has changed since registration.
                GeofenceZone zone = GeofenceManager.getInstance().getZone(g.getRequestId());

                if (zone == null) {
                    HashMap<String, GeofenceZone> z = GeofenceManager.getInstance().getZones();

                    if (z == null) {
                    }

                    else {
                        // Dumping every known key makes a request-id mismatch visible in the log.
                        Iterator<String> iter = z.keySet().iterator();

                        while (iter.hasNext()) {
                            AppLog.log("key: " + iter.next());
                        }



                    }
                    AppLog.debug("unknown request id for geofence event: " + g.getRequestId());
                    continue;
                }

                // An action qualifies when the transition type matches and now lies inside its
                // optional start/end window. It must also match the user's interests and must not
                // be a once-action whose shown flag is already set.
                for (ZoneAction action: zone.getActions())
                    if (action.matchesTrigger(geofenceTransition) && (action.getStart() == null || now.after(action.getStart())) && (action.getEnd() == null || now.before(action.getEnd())) && (! isFlagSet(action.buildKey(zone.getSpec())) || ! action.isOnce()) && action.isInterested()) {

                        // A qualifying action with the cooldown still running, or with push
                        // notifications disabled, is silently skipped, but its timestamp below is
                        // still refreshed.
                        if (isCooldownElapsed(action.buildKey(zone.getSpec())) && AppSettings.isPushNotificationsEnabled()) {
                            notifyAction(mNotificationManager, zone, action);
                        }

                        // This write happens for every qualifying action, so each transition
                        // restarts the cooldown. With a timeout of 300 s, re-entering every 200 s
                        // never notifies again after the first time.
                        EyeGuideCFApp.getInstance().putLongPref(action.buildKey(zone.getSpec()) + "_time", System.currentTimeMillis());
                    }
            }
        }
    }


    /**
     * Building the notification waits until the content manager reports initialisation done, so
     * all posting work runs in that callback.
     */
    private void notifyAction(final NotificationManager mNotificationManager, final GeofenceZone zone, final ZoneAction action) {

        EyeGuideCFApp.getInstance().getContentManager().addInitListener(new ContentCallback.ThrowableCallback() {
            @Override
            public void onInitDone() {
                // If the action has no id, its preference key becomes the analytics id.
                String analyticsId = action.getId();
                if (TextUtils.isEmpty(analyticsId)) {
                    analyticsId = action.buildKey(zone.getSpec());
                }
                Notification notification = NotificationBuilder.buildNotification(null, action.getText(), action.getUrl(), new StringEntry[] {new StringEntry("geofenceActionId", analyticsId)}, "geofencing", action.getTriggerDelay());

                // A nonzero delay hands the notification to SimpleBroadCastReceiver to post later.
                // Otherwise it is posted now, with the key's hash as the id, so a repeat for the
                // same action replaces the earlier one.
                if (action.getTriggerDelay() != 0) {
                    SimpleBroadCastReceiver.scheduleNotification(notification, action.getTriggerDelay());
                } else {
                    mNotificationManager.notify(action.buildKey(zone.getSpec()).hashCode(), notification);
                }

                if (AnalyticsTracker.getInstance() != null) {
                    AnalyticsTracker.getInstance().trackGeofencingView(analyticsId);
                }
                // Sets the shown flag that isFlagSet reads, which stops once-actions from firing
                // again.
                EyeGuideCFApp.getInstance().putBooleanPref(action.buildKey(zone.getSpec()), true);
            }

            @Override
            public void onThrowable(Throwable t) {
                // On failure the callback registers itself again, so the notification is retried
                // on the next initialisation.
                EyeGuideCFApp.getInstance().getContentManager().addInitListener(this);
            }

            @Override
            public void onProgress(PackInfo packInfo, ContentCallback.UpdateStage updateStage, int i, int i1) {

            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        });
    }

    private boolean isFlagSet(String buildKey) {
        // The preference defaults to false, so an action that was never shown counts as not set.
        return EyeGuideCFApp.getInstance().getBooleanPref(buildKey, false).equals(true);
    }

    private boolean isCooldownElapsed(String buildKey) {
        // With no stored time, the default 0 makes the elapsed time huge, so the first trigger
        // passes. With a timeout of 60, a trigger 30 000 ms after the last one fails because 30
        // 000 is not greater than 60 000.
        return System.currentTimeMillis() - (EyeGuideCFApp.getInstance().getLongPref(buildKey + "_time", 0L)) > (GeofenceManager.getInstance().getTimeout() * 1000);
    }
}
