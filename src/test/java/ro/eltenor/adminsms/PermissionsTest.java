/*
 * Takes PermissionsCheckActivity through its prompts. On start it shows the intro, creates both
 * notification channels and asks for exemption from battery optimization. After that, each
 * okButtonClicked asks for one missing permission. The screen finishes with RESULT_OK once nothing
 * is missing. The answer helper feeds back a system-style result, so that one denial, a repeated
 * request or a grant can be played step by step.
 */
package ro.eltenor.adminsms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import ro.eltenor.adminsms.activity.PermissionsCheckActivity;
import ro.eltenor.adminsms.service.SettingsService;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    /** Answers the last permission request the way the system does. */
    private static void answer(ShadowActivity shadow, int result) {
        // Builds the result Intent that the framework returns for a permission request and
        // dispatches it under the requestPermissions key, so that the activity's permission
        // callback runs. It carries a single result, so it fits only requests for one permission.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadow.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
    }

    @Test
    public void asksForEachMissingPermissionUntilNoneIsMissing() {
        // SMS and push are both on here, so SEND_SMS is among the permissions asked for.
        SettingsService.getInstance().saveSettings(Host.app(), "http://127.0.0.1:9", Host.SECRET, true, true, 7, 7);
        PermissionsCheckActivity activity = Robolectric.buildActivity(PermissionsCheckActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        String text = ((TextView) activity.findViewById(R.id.pcTextIntro)).getText().toString();
        // The intro is checked for its phrases about SMS, the phone module, the file system and
        // the confirm button.
        assertTrue(text.contains("trimite SMS-uri") && text.contains("modulul telefon") && text.contains("sistemul de fisiere") && text.contains("Am inteles"));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("channel_id"));
        assertNotNull(notifications.getNotificationChannel("service_running_channel_id"));
        // The battery-optimization request starts as soon as the screen is set up, before any
        // click.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadow.getNextStartedActivity().getAction());

        // The first click asks for SEND_SMS alone.
        activity.okButtonClicked(null);
        ShadowActivity.PermissionsRequest smsRequest = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS}, smsRequest.requestedPermissions);
        // Denied for good (no rationale to show): not asked again; else asked again at once.
        answer(shadow, PackageManager.PERMISSION_DENIED);
        assertSame(smsRequest, shadow.getLastRequestedPermission());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, true);
        answer(shadow, PackageManager.PERMISSION_DENIED);
        assertNotSame(smsRequest, shadow.getLastRequestedPermission());
        // The grant is also set in the shadow, so that any later check for the permission finds it
        // held, not only the answer passed back.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.SEND_SMS);
        answer(shadow, PackageManager.PERMISSION_GRANTED);
        // The remaining three are asked one per click, in this order, and the screen stays open
        // until the last one is granted.
        for (String permission : new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}) {
            assertFalse(activity.isFinishing());
            activity.okButtonClicked(null);
            assertArrayEquals(new String[]{permission}, shadow.getLastRequestedPermission().requestedPermissions);
            shadowOf(Host.app()).grantPermissions(permission);
            answer(shadow, PackageManager.PERMISSION_GRANTED);
        }
        assertTrue(activity.isFinishing());
        // RESULT_OK is the result MainActivity needs to move on.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
    }

    @Test
    public void notificationsTurnedOnInTheirSettingsLetTheCheckGoOn() {
        // SMS is off, and SEND_SMS is never granted, yet the check still finishes below; so
        // SEND_SMS is needed only when SMS is on.
        SettingsService.getInstance().saveSettings(Host.app(), "http://127.0.0.1:9", Host.SECRET, false, true, 7, 7);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowNotificationManager notifications = shadowOf(Host.app().getSystemService(NotificationManager.class));
        notifications.setNotificationsEnabled(false);
        ActivityController<PermissionsCheckActivity> controller = Robolectric.buildActivity(PermissionsCheckActivity.class).setup();
        ShadowActivity shadow = shadowOf(controller.get());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadow.getNextStartedActivity().getAction());
        controller.get().okButtonClicked(null);
        // With every permission held but notifications off, the click opens the app's notification
        // settings instead.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadow.getNextStartedActivity().getAction());

        notifications.setNotificationsEnabled(true);
        // Coming back through pause, stop and restart makes the screen check again, and it now
        // finishes.
        controller.pause().stop().restart();
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
    }
}
