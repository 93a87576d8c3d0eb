/*
 * Starts a phone call straight from a broadcast, such as a notification action, without opening
 * the app.
 */
package ro.eltenor.adminsms.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;

/**
 * Calls the "phone" extra, then collapses system dialogs.
 */
public class CallIntentBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String phone = intent.getStringExtra("phone");
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
        // NEW_TASK is required to start an activity from a receiver's Context.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without CALL_PHONE it returns before calling and before closing dialogs.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        context.startActivity(callIntent);
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

}
