/*
 * Checks the notifications and the receivers behind their actions: a push's call, schedule and
 * dismiss actions, the choice of icon, and the error notification. It also checks that the SMS
 * receiver needs SEND_SMS, and that the Firebase service saves and sends a new token and that a
 * message starts the sync service under a timed wake lock. The fire helper plays an action the way
 * a tap would.
 */
package ro.eltenor.adminsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import adminserver.AdminServer;
import ro.eltenor.adminsms.activity.PushHistoryActivity;
import ro.eltenor.adminsms.model.PushMessage;
import ro.eltenor.adminsms.receiver.SMSIntentBroadcastReceiver;
import ro.eltenor.adminsms.service.EltenorFirebaseMessagingService;
import ro.eltenor.adminsms.service.NewWorkerForegroundService;
import ro.eltenor.adminsms.service.SettingsService;
import ro.eltenor.adminsms.util.NotificationUtils;
import ro.eltenor.adminsms.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private static ShadowNotificationManager notifications() {
        return shadowOf(Host.app().getSystemService(NotificationManager.class));
    }

    /**
     * Sending the PendingIntent only queues the broadcast. Idling the main looper runs the
     * receiver, and the activity it started is returned, or null if none was started.
     */
    private static Intent fire(Notification.Action action) throws Exception {
        action.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    private static PushMessage push(String json) {
        // Uses the app's own Gson, so audit dates decode from epoch milliseconds just as they do
        // from the server.
        return Utils.getGson().fromJson(json, PushMessage.class);
    }

    @Test
    public void pushNotificationActionsCallOpenTheScheduleAndDismiss() throws Exception {
        // The saved URL is the base of the schedule link checked below.
        SettingsService.getInstance().saveSettings(Host.app(), "http://127.0.0.1:9", Host.SECRET, false, true, 7, 7);
        // Without CALL_PHONE, the call receiver returns without starting anything.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        NotificationUtils.createNotification(Host.app(), push("{\"id\":5,\"messageTitle\":\"Programare noua\",\"messageText\":\"Ion, maine\","
                + "\"messageIcon\":\"new-schedule\",\"scheduleId\":42,\"assetId\":7,\"clientNumber\":\"0711111111\"}"));
        Notification notification = notifications().getNotification(5);
        assertEquals("Programare noua", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(PushHistoryActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // A push with a client number and a new schedule gets three actions, in this order: call,
        // schedule, dismiss.
        assertEquals(3, notification.actions.length);

        Intent call = fire(notification.actions[0]);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0711111111", call.getDataString());
        Intent schedule = fire(notification.actions[1]);
        // The link is the app URL, "/admin/schedule-details/", the assetId, "/" and the
        // scheduleId: here 7 and 42.
        assertEquals("http://127.0.0.1:9/admin/schedule-details/7/42", schedule.getDataString());
        assertEquals("com.android.chrome", schedule.getPackage());
        // Dismiss cancels notification 5, the same number as the push id.
        fire(notification.actions[2]);
        assertNull(notifications().getNotification(5));

        NotificationUtils.createNotification(Host.app(), push("{\"id\":6,\"messageIcon\":\"schedule-canceled\",\"scheduleId\":42}"));
        // With no client number and a canceled schedule, only one action is left.
        assertEquals(1, notifications().getNotification(6).actions.length);
    }

    @Test
    public void iconsFollowTheMessageIcon() {
        assertEquals(R.mipmap.schedule_new, NotificationUtils.decodeIcon("new-schedule"));
        assertEquals(R.mipmap.schedule_moved, NotificationUtils.decodeIcon("schedule-moved"));
        assertEquals(R.mipmap.schedule_canceled, NotificationUtils.decodeIcon("schedule-canceled"));
        assertEquals(R.mipmap.error, NotificationUtils.decodeIcon("warning"));
        // Any icon name that is not known falls back to the launcher icon.
        assertEquals(R.mipmap.ic_launcher, NotificationUtils.decodeIcon("altceva"));
    }

    @Test
    public void errorNotificationOpensTheMainScreenAndSmsReceiverNeedsItsPermission() throws Exception {
        NotificationUtils.sendApplicationErrorNotification(Host.app());
        // The error notification is posted under the fixed id 66677.
        Notification error = notifications().getNotification(66677);
        assertEquals(MainActivity.class.getName(), shadowOf(error.contentIntent).getSavedIntent().getComponent().getClassName());
        fire(error.actions[0]);
        assertNull(notifications().getNotification(66677));

        Intent smsIntent = new Intent(Host.app(), SMSIntentBroadcastReceiver.class).putExtra("phone", "0711111111");
        Host.app().sendBroadcast(smsIntent);
        shadowOf(Looper.getMainLooper()).idle();
        // Without SEND_SMS the receiver starts nothing; once it is granted, it opens "sms:"
        // followed by the phone.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        shadowOf(Host.app()).grantPermissions(Manifest.permission.SEND_SMS);
        Host.app().sendBroadcast(smsIntent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sms:0711111111", shadowOf(Host.app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void newTokenIsSavedAndSentAndAMessageWakesTheService() throws Exception {
        AdminServer server = Host.server();
        Host.saveSettings(server, true, true);
        // Building through Robolectric runs the service's onCreate before it is used.
        EltenorFirebaseMessagingService service = Robolectric.buildService(EltenorFirebaseMessagingService.class).create().get();
        service.onNewToken("token-2");
        assertEquals("token-2", SettingsService.getInstance().getSmsDataMessageToken(Host.app()));
        // The token reaches the server in the background, keyed by installation id, hence the
        // wait.
        Host.waitFor(() -> "token-2".equals(server.token(SettingsService.getInstance().getInstallationId(Host.app()))));

        // Even an empty message starts NewWorkerForegroundService and takes a wake lock.
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        assertEquals(NewWorkerForegroundService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Moving the clock on 601 seconds releases the lock, so its timeout is no longer than
        // that.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(601));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        server.stop();
    }
}
