/*
 * Removes a notification from a broadcast, such as its dismiss action; when the extra is missing,
 * id 0 is cancelled.
 */
package ro.eltenor.adminsms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

/**
 * Cancels the notification whose id is the "notificationId" extra.
 */
public class DismissNotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManagerCompat.from(context).cancel(intent.getIntExtra("notificationId", 0));
    }

}
