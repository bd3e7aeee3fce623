/*
 * Builds Android notifications that open the app on tap. buildNotification first makes sure the
 * "EGCF" channel exists on Android O and later, hands every argument to
 * InboxStore.addNotification, and then builds a notification with the default sound, expandable
 * text and a PendingIntent from buildIntent. The notification is returned, not posted.
 */
package de.teldatix.android.eyeguidecf.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.content.InboxStore;

public final class NotificationBuilder {

    /**
     * Creates the channel only when the system has none with this id, so repeated calls leave its
     * user-changed settings alone; below Android O channels do not exist and nothing happens.
     */
    private static void ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    EyeGuideCFApp.getInstance().getApplicationContext().getSystemService(NotificationManager.class);

            NotificationChannel mChannel = notificationManager.getNotificationChannel("EGCF");
            if (mChannel == null) {
                String name = EyeGuideCFApp.getInstance().getString(R.string.app_name);
                mChannel = new NotificationChannel("EGCF", name,
                        NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setDescription(EyeGuideCFApp.getInstance().getString(R.string.notification_channel_description));
                notificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    /**
     * Wraps an intent in a PendingIntent that starts an activity, with each StringEntry added as a
     * string extra.
     */
    private static PendingIntent buildIntent(Uri eyeGuideUri, StringEntry[] extra) {
        Intent resultIntent;
        if (null == eyeGuideUri) {
            // With no URI the intent has no action or data; only the extras are carried.
            resultIntent = new Intent();
        } else {
            resultIntent = new Intent(Intent.ACTION_VIEW,
                    GuideUriBuilder.toAppUri(eyeGuideUri));
        }
        if (null != extra) {
            for (StringEntry entry : extra) {
                resultIntent.putExtra(entry.stringKey(), entry.stringValue());
            }
        }
        // The identity hash of a fresh object usually differs per call, so separate notifications
        // usually get separate PendingIntents instead of FLAG_UPDATE_CURRENT overwriting the
        // extras of an earlier one with equal intent data.
        return PendingIntent.getActivity(EyeGuideCFApp.getInstance().getApplicationContext(), (new Object()).hashCode(),
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static Notification buildNotification(String title, String message, Uri eyeGuideUri, StringEntry[] extra,
            String thumbnailUrl) {
        return buildNotification(title, message, eyeGuideUri, extra, thumbnailUrl, 0);
    }

    /**
     * tagPostfixId and thumbnailUrl are used here only by the InboxStore call; the built
     * notification does not include them.
     */
    public static Notification buildNotification(String title, String message, Uri eyeGuideUri, StringEntry[] extra,
            String thumbnailUrl, int tagPostfixId) {
        ensureChannel();
        InboxStore.addNotification(title, message, eyeGuideUri, extra, thumbnailUrl, tagPostfixId);
        int iconId = R.drawable.ic_launcher;
        // From Lollipop on the silhouette icon is used for the status bar instead of the launcher
        // icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            iconId = R.drawable.notification_silhouette;
        }
        PendingIntent intent = buildIntent(eyeGuideUri, extra);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Below Android N a null title falls back to the app name; from N on, a null title stays
        // null.
        title = Build.VERSION.SDK_INT < Build.VERSION_CODES.N && null == title
                ? EyeGuideCFApp.getInstance().getString(R.string.app_name)
                : title;
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(EyeGuideCFApp.getInstance().getApplicationContext(),
                        "EGCF")
                        .setSmallIcon(iconId)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setContentIntent(intent)
                        .setSound(defaultSoundUri);
        // BigTextStyle lets the full message show when the notification is expanded instead of one
        // truncated line.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(message);
        notificationBuilder.setStyle(style);

        Notification notification = notificationBuilder.build();
        // Auto-cancel removes the notification once the user taps it and the content intent fires.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return notification;
    }
}
