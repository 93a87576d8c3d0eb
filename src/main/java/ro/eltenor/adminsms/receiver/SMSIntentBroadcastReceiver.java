/*
 * Opens the SMS composer addressed to the "phone" extra, then broadcasts
 * ACTION_CLOSE_SYSTEM_DIALOGS so that system dialogs such as the notification shade close.
 */
package ro.eltenor.adminsms.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;

public class SMSIntentBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String phone = intent.getStringExtra("phone");
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phone, null));
        smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without SEND_SMS the receiver returns early, so no composer opens and the dialogs stay
        // open.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        context.startActivity(smsIntent);
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

}
