package ro.eltenor.adminsms.service;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ro.eltenor.adminsms.task.SendFirebaseToken;
import ro.eltenor.adminsms.util.FileLog;

public class EltenorFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // Saved first so the stored token is already current when SendFirebaseToken runs.
        SettingsService.getInstance().saveSmsDataMessageToken(this, token);
        new SendFirebaseToken(this).execute();
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        FileLog.addLogMessage("Waking service up!", "I", this);
        Intent serviceIntent = new Intent(this, NewWorkerForegroundService.class);
        // The payload is ignored; any message only wakes the service. That service must then call
        // startForeground, which onStartCommand does.
        ContextCompat.startForegroundService(this, serviceIntent);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off. It is released by
        // itself after 10 minutes, well past the worker's 3-minute delay.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "EltenorAdminSMS::PushServiceWakeLock");
        wl.acquire(10 * 60 * 1000L);
    }
}
