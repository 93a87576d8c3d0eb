/*
 * Builds and posts the app's notifications: push-message alerts with action buttons and an
 * application-error alert, plus the two channels used from Android 8.0 on. The channel methods
 * only configure and return a NotificationChannel, or null on older releases, and register
 * nothing, so the caller must pass the channel to the system. On releases without channels, each
 * posting method sets the same tone, vibration and green light directly on the builder. Action
 * buttons are broadcast PendingIntents to receivers. The dismiss intent carries the notification
 * id so its receiver knows which notification it belongs to.
 */
package ro.eltenor.adminsms.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ro.eltenor.adminsms.MainActivity;
import ro.eltenor.adminsms.R;
import ro.eltenor.adminsms.activity.PushHistoryActivity;
import ro.eltenor.adminsms.model.PushMessage;
import ro.eltenor.adminsms.receiver.CallIntentBroadcastReceiver;
import ro.eltenor.adminsms.receiver.DismissNotificationBroadcastReceiver;
import ro.eltenor.adminsms.receiver.OpenBrowserBroadcastReceiver;
import ro.eltenor.adminsms.service.SettingsService;

public class NotificationUtils {

    /**
     * Every builder in this class posts to this channel, so on Android 8.0+ its high importance,
     * sound and vibration govern push and error alerts.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "channel_id";
    public static final String CHANNEL_NAME = "Eltenor Admin SMS";

    /**
     * Separate low-importance channel; none of the posting methods here use it.
     */
    public static final String SERVICE_RUNNING_NOTIFICATION_CHANNEL_ID = "service_running_channel_id";
    public static final String SERVICE_RUNNING_CHANNEL_NAME = "Eltenor Admin SMS - Status Serviciu";

    /**
     * On API 26+ channel settings take the place of per-notification sound and vibration. That is
     * why the posting methods set those only for older releases.
     */
    public static NotificationChannel createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, CHANNEL_NAME, importance);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setLightColor(Color.GREEN);
            // Android reads the first value as the delay before vibrating and the rest as
            // alternating on and off times. Here that means a 500 ms wait, then two 500 ms
            // vibrations with a 500 ms gap.
            long[] pattern = {500, 500, 500, 500, 500};
            notificationChannel.setVibrationPattern(pattern);

            // android.resource URI that points at the bundled tone by its numeric raw-resource id
            // within this package.
            Uri notificationSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.schedule_reminders_tone);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            notificationChannel.setSound(notificationSound, attributes);
            // PUBLIC lets the full content show on the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            return notificationChannel;
        }

        return null;
    }

    /**
     * Posts one notification per push message, keyed by the message id, so a later message with
     * the same id replaces the earlier one. getMessageIcon must be non-null because equals is
     * called on it here and in decodeIcon.
     */
    public static void createNotification(Context context, PushMessage pushMessage) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

        int icon = decodeIcon(pushMessage.getMessageIcon());

        // Set Notification Title
        builder.setContentTitle(pushMessage.getMessageTitle());

        // Set Notification Text
        builder.setContentText(pushMessage.getMessageText());

        // Set Icon
        builder.setSmallIcon(R.drawable.ic_logo_silhouette);

        // The large icon varies with the message type through decodeIcon, while the small
        // status-bar icon stays the same.
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));

        // The call button is added only when the message carries a client number.
        if (pushMessage.getClientNumber() != null) {
            // Add Call Action directly in notification
            Intent callIntent = new Intent(context, CallIntentBroadcastReceiver.class);
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            callIntent.putExtra("phone", pushMessage.getClientNumber());
            // All three action PendingIntents use the message id as request code. They stay
            // distinct because each targets a different receiver class. The id keeps the same
            // action of different messages from resolving to one PendingIntent with stale extras.
            PendingIntent callPendingIntent = PendingIntent.getBroadcast(context, pushMessage.getId(),
                    callIntent, 0);
            builder.addAction(R.drawable.notif_action_call, context.getString(R.string.call_client), callPendingIntent);
        }


        // Add Asset Details Action directly in notification - only if the push message has a schedule id to be opened in browser
        if (pushMessage.getScheduleId() != null && pushMessage.getScheduleId() > 0 && !pushMessage.getMessageIcon().equals("schedule-canceled")) {
            Intent forwardToScheduleIntent = new Intent(context, OpenBrowserBroadcastReceiver.class);
            forwardToScheduleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            forwardToScheduleIntent.putExtra("url", SettingsService.getInstance().getAppURL(context) + "/admin/schedule-details/" + pushMessage.getAssetId() + "/" + pushMessage.getScheduleId());
            PendingIntent forwardToSchedulePendingIntent = PendingIntent.getBroadcast(context, pushMessage.getId(),
                    forwardToScheduleIntent, 0);
            builder.addAction(R.drawable.notif_action_view, context.getString(R.string.see_schedule_notif), forwardToSchedulePendingIntent);
        }


        // Add eliminate Action directly in notification
        Intent dismissIntent = new Intent(context, DismissNotificationBroadcastReceiver.class);
        // The dismiss button is always added, whatever the message type.
        dismissIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        dismissIntent.putExtra("notificationId", pushMessage.getId());
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, pushMessage.getId(),
                dismissIntent, 0);
        builder.addAction(R.drawable.notif_action_dismiss, context.getString(R.string.dismiss_notif), dismissPendingIntent);

        // Add Full Text in the notification - sub-content
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(pushMessage.getMessageText()));

        // Below API 26 there is no channel, so the channel's behaviour is repeated here: the tone,
        // the same vibration pattern, and a green light on for 1000 ms and off for 1000 ms.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //custom sound, vibration and lights without a notification channel

            Uri notificationSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.schedule_reminders_tone);
            builder.setSound(notificationSound);

            long[] pattern = {500, 500, 500, 500, 500};
            builder.setVibrate(pattern);
            builder.setLights(Color.GREEN, 1000, 1000);
        }

        // Tapping the body opens the push history. Request code 0 with FLAG_UPDATE_CURRENT means
        // all push notifications share this one PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, PushHistoryActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // Set the intent that will fire when the user taps the notification
        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();
        NotificationManagerCompat mNotificationManagerCompat = NotificationManagerCompat.from(context.getApplicationContext());
        // The id posted here is the same value put into the dismiss extra, so the receiver gets
        // the matching id.
        mNotificationManagerCompat.notify(pushMessage.getId(), notification);
    }

    /**
     * Maps a message icon name to a large-icon resource. Any name not listed falls back to
     * ic_launcher; for example, warning gives error. str must not be null.
     */
    public static int decodeIcon(String str) {
        if (str.equals("new-schedule")) return R.mipmap.schedule_new;
        if (str.equals("schedule-moved")) return R.mipmap.schedule_moved;
        if (str.equals("schedule-canceled")) return R.mipmap.schedule_canceled;
        if (str.equals("warning")) {
            return R.mipmap.error;
        }

        return R.mipmap.ic_launcher;
    }

    public static void sendApplicationErrorNotification(Context context) {
        Log.i("NextActivity", "startNotification");
        // Fixed id, so repeated calls update a single error notification instead of stacking. The
        // title/body overload uses the same id, so each overload replaces the other's alert.
        int mNotificationId = 66677;


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);


        // Add eliminate Action directly in notification
        Intent dismissIntent = new Intent(context, DismissNotificationBroadcastReceiver.class);
        dismissIntent.putExtra("notificationId", mNotificationId);
        // Request code 0 is shared with the other overload's dismiss intent. Both carry the same
        // id extra, so a reused PendingIntent still points at this notification.
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, 0,
                dismissIntent, 0);

        // Set Notification Title
        // Set Notification Text
        // Set Icon
        builder.setSmallIcon(R.drawable.ic_logo_silhouette)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.error)).setContentTitle("Problema Eltenor Admin SMS")
                .setContentText("Conexiunea cu serverul este problematica sau nu se mai pot trimite SMS-uri. Verificati mesajele din loguri. Daca nu ati avut conexiune la internet, apasati butonul Resetare Serviciu")
                .addAction(R.drawable.notif_action_dismiss, context.getString(R.string.dismiss_notif), dismissPendingIntent);


        // Add Full Text in the notification - sub-content
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText("Conexiunea cu serverul este problematica sau nu se mai pot trimite SMS-uri. Verificati mesajele din loguri. Daca nu ati avut conexiune la internet, apasati butonul Resetare Serviciu"));

        // Tapping opens MainActivity rather than the push history.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);


        // Same pre-channel tone, vibration and light settings as in createNotification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //custom sound, vibration and lights without a notification channel

            Uri notificationSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.schedule_reminders_tone);
            builder.setSound(notificationSound);

            long[] pattern = {500, 500, 500, 500, 500};
            builder.setVibrate(pattern);
            builder.setLights(Color.GREEN, 1000, 1000);
        }

        // Set the intent that will fire when the user taps the notification
        builder.setContentIntent(contentIntent);

        NotificationManagerCompat mNotificationManagerCompat = NotificationManagerCompat.from(context.getApplicationContext());
        mNotificationManagerCompat.notify(mNotificationId, builder.build());
    }


    /**
     * IMPORTANCE_LOW posts without sound, and lights and vibration are turned off. Like
     * createNotificationChannel, this returns null below API 26.
     */
    public static NotificationChannel createServiceRunningNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(SERVICE_RUNNING_NOTIFICATION_CHANNEL_ID, SERVICE_RUNNING_CHANNEL_NAME, importance);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            return notificationChannel;
        }

        return null;
    }

    /**
     * Same alert as the fixed-text overload, but with a title and body supplied by the caller; the
     * body also fills the expanded view.
     */
    public static void sendApplicationErrorNotification(Context context, String title, String body) {
        Log.i("NextActivity", "startNotification");
        int mNotificationId = 66677;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

        Intent dismissIntent = new Intent(context, DismissNotificationBroadcastReceiver.class);
        dismissIntent.putExtra("notificationId", mNotificationId);
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, 0,
                dismissIntent, 0);

        builder.setSmallIcon(R.drawable.ic_logo_silhouette)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.error))
                .setContentTitle(title)
                .setContentText(body)
                .addAction(R.drawable.notif_action_dismiss, context.getString(R.string.dismiss_notif), dismissPendingIntent);

        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));

        // Tapping opens MainActivity through the same request code 0 PendingIntent as the other
        // error overload.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //custom sound, vibration and lights without a notification channel
            Uri notificationSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.schedule_reminders_tone);
            builder.setSound(notificationSound);

            long[] pattern = {500, 500, 500, 500, 500};
            builder.setVibrate(pattern);
            builder.setLights(Color.GREEN, 1000, 1000);
        }

        // Set the intent that will fire when the user taps the notification
        builder.setContentIntent(contentIntent);

        NotificationManagerCompat mNotificationManagerCompat = NotificationManagerCompat.from(context.getApplicationContext());
        // Posting under 66677 replaces whichever error alert either overload posted before.
        mNotificationManagerCompat.notify(mNotificationId, builder.build());
    }
}
