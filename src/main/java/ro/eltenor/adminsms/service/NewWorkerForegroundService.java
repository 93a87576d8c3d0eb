/*
 * Runs as a foreground service that keeps a delayed NotificationWorker queued in WorkManager. Each
 * start posts the ongoing notification, then calls enqueNextCheck. That method adds a one-time
 * request with a three-minute delay unless work under the shared tag is already running or queued.
 * START_STICKY asks the system to recreate the service after it is killed, and onDestroy
 * broadcasts to WorkerBroadcastReceiver, which calls MainActivity.startService.
 */
package ro.eltenor.adminsms.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LiveData;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ro.eltenor.adminsms.MainActivity;
import ro.eltenor.adminsms.R;
import ro.eltenor.adminsms.receiver.WorkerBroadcastReceiver;
import ro.eltenor.adminsms.util.FileLog;
import ro.eltenor.adminsms.worker.NotificationWorker;

public class NewWorkerForegroundService extends Service {
    public static final String CHANNEL_ID = "Eltenor_NewPushService_Channel";

    /**
     * Serves as both the tag checked by isWorkScheduled and the unique work name, so both guards
     * refer to the same request.
     */
    public static final String TAG_PROGRAMER_ADMIN_SMS_WORK = "TAG_PROGRAMER_ADMIN_SMS_WORK";

    /**
     * Holds the Operation from the last enqueue; it stays unchanged when work was already
     * scheduled.
     */
    public static Operation eltenorAdminSMSWorkerSYNC;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FileLog.addLogMessage("ForegroundService - onStartCommand", "I", this);

        createNotificationChannel();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Serviciul de sincronizare activ")
                .setContentText("Eltenor Admin SMS")
                .setSmallIcon(R.drawable.ic_logo_silhouette_service)
                .setContentIntent(pendingIntent)
                .build();
        // Android requires startForeground soon after startForegroundService; the notification
        // with id 1 stays up while the service runs.
        startForeground(1, notification);

        enqueNextCheck(this);
        return START_STICKY;
    }

    /**
     * Returns true when any WorkInfo under the tag is RUNNING or ENQUEUED. It reads the LiveData's
     * current value without observing it, and reports false when that value is null.
     */
    private static boolean isWorkScheduled(String tag, Context context) {
        WorkManager instance = WorkManager.getInstance();
        LiveData<List<WorkInfo>> statuses = instance.getWorkInfosByTagLiveData(tag);
        boolean running = false;
        List<WorkInfo> workInfoList = statuses.getValue();
        if (workInfoList != null) {
            FileLog.addLogMessage("ForegroundService - isWorkScheduled statused length: " + workInfoList.size(), "I", context);
            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();
                FileLog.addLogMessage("ForegroundService - isWorkScheduled state: " + state, "I", context);
                running |= state == WorkInfo.State.RUNNING | state == WorkInfo.State.ENQUEUED;
            }
        }
        return running;
    }

    public static void enqueNextCheck(Context context) {

        try {
            // Even when this check finds nothing scheduled, the KEEP policy below leaves an
            // existing pending or running unique work in place instead of replacing it.
            if (!isWorkScheduled(TAG_PROGRAMER_ADMIN_SMS_WORK, context)) {
                //WorkManager instance
                WorkManager mWorkManager = WorkManager.getInstance();
                //Create Work request
                OneTimeWorkRequest mRequest = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                        .setInitialDelay(3, TimeUnit.MINUTES)
                        .addTag(TAG_PROGRAMER_ADMIN_SMS_WORK)
                        .build();

                eltenorAdminSMSWorkerSYNC = mWorkManager.beginUniqueWork(
                        TAG_PROGRAMER_ADMIN_SMS_WORK, ExistingWorkPolicy.KEEP, mRequest).enqueue();
            }
        } catch (Exception e) {
            // The exception is logged and then rethrown, so the caller still sees it.
            FileLog.addLogMessage("EXCEPTION!! " + e.getMessage(), "E", context);
            throw e;
        }
    }

    @Override
    public void onDestroy() {
        // Sends an explicit broadcast to WorkerBroadcastReceiver before super.onDestroy, which
        // leads to the service being started again.
        Intent workerIntent = new Intent(this, WorkerBroadcastReceiver.class);
        sendBroadcast(workerIntent);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields no interface; the service is used only through start commands.
        return null;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26, so earlier versions skip this step.
        // Creating a channel whose id already exists does not duplicate it, so this can run on
        // every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Eltenor Admin SMS Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }
}
