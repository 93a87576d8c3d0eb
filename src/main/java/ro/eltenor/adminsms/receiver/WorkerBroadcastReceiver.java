/*
 * Receives the broadcast that NewWorkerForegroundService sends from onDestroy, logs it, and calls
 * MainActivity.startService with the receiving context.
 */
package ro.eltenor.adminsms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ro.eltenor.adminsms.MainActivity;
import ro.eltenor.adminsms.util.FileLog;

public class WorkerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // restart the foreground service after it was destroyed
        FileLog.addLogMessage("WorkerBroadcastReceiver - bringingBackToLifeService", "I", context);
        MainActivity.startService(context);
    }
}
