/*
 * Opens the URL from the "url" extra in Chrome as a new task. It then broadcasts
 * ACTION_CLOSE_SYSTEM_DIALOGS so that open system dialogs, such as the notification shade, close.
 */
package ro.eltenor.adminsms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class OpenBrowserBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = intent.getStringExtra("url");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(url));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browserIntent.setPackage("com.android.chrome");
        context.startActivity(browserIntent);
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

}
