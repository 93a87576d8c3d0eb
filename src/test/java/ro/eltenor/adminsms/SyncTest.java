/*
 * Tests the background sync against a local HTTP server. The foreground service queues one unique,
 * delayed WorkManager job, and its NotificationWorker sends the next SMS and posts the pending
 * pushes as notifications. SendSMSTask and GetPushMessagesTask do the same in one call each. The
 * sent PendingIntent results drive per-message SENT or FAILED marks and a static failure counter.
 * That counter and the push error counter, once at their maximum, switch sending off, while a
 * refused or unreachable server gives counted errors or a retry.
 */
package ro.eltenor.adminsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

import adminserver.AdminServer;
import ro.eltenor.adminsms.receiver.SmsSentReceiver;
import ro.eltenor.adminsms.service.NewWorkerForegroundService;
import ro.eltenor.adminsms.service.SettingsService;
import ro.eltenor.adminsms.task.GetPushMessagesTask;
import ro.eltenor.adminsms.task.SendSMSTask;
import ro.eltenor.adminsms.util.FileLog;
import ro.eltenor.adminsms.worker.NotificationWorker;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * The counters are static fields of NotificationWorker, so they can carry over from one test
     * to the next unless cleared here.
     */
    @Before
    public void resetCounters() {
        NotificationWorker.PUSH_GET_ERROR_STATUS = 0;
        NotificationWorker.SMS_GENERIC_ERROR_SENDING_STATUS = 0;
    }

    /**
     * Every sent SMS is read from the multipart record, so the app sends even a single-part
     * message through sendMultipartTextMessage.
     */
    private static ShadowSmsManager.TextMultipartParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    private static List<Notification> notifications() {
        return shadowOf(Host.app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Fails unless exactly one WorkInfo exists under the unique name; checked exceptions from the
     * future become AssertionError so the method can be called inside waitFor lambdas.
     */
    private static WorkInfo work() {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(Host.app()).getWorkInfosForUniqueWork(NewWorkerForegroundService.TAG_PROGRAMER_ADMIN_SMS_WORK).get();
            assertEquals(1, infos.size());
            return infos.get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Builds NotificationWorker directly with a fresh id, no input data and a synchronous
     * executor, then calls doWork() on the test thread, so each result comes back without
     * WorkManager scheduling it.
     */
    private static ListenableWorker.Result runWorker() {
        return new NotificationWorker(Host.app(), new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null)).doWork();
    }

    @Test
    public void foregroundServiceQueuesTheWorkerThatSendsSmsAndShowsPushes() throws Exception {
        AdminServer server = Host.server();
        Host.saveSettings(server, true, true);
        // Creating InitializationProvider runs androidx.startup, which initializes WorkManager
        // before the service asks for it.
        Robolectric.setupContentProvider(InitializationProvider.class, "ro.eltenor.adminsms.androidx-startup");
        // The first start command must put the service in the foreground with notification id 1
        // and queue the work.
        ServiceController<NewWorkerForegroundService> controller = Robolectric.buildService(NewWorkerForegroundService.class).create().startCommand(0, 1);
        assertEquals(1, shadowOf(controller.get()).getLastForegroundNotificationId());
        WorkInfo queued = work();
        assertEquals(WorkInfo.State.ENQUEUED, queued.getState());
        // A second start must keep the work already queued rather than replace it, so the id stays
        // the same.
        controller.startCommand(0, 2);
        assertEquals(queued.getId(), work().getId());
        JobInfo job = Host.app().getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        // The job's minimum latency counts down from the three-minute delay, so it is checked in a
        // window that allows for the time spent since enqueueing.
        assertTrue(job.getMinLatencyMillis() > 170_000 && job.getMinLatencyMillis() <= 180_000);

        // The system's job scheduler runs the work once its delay is over.
        WorkManagerImpl.getInstance(Host.app()).startWork(queued.getId().toString());
        // Running the work hands out SMS 15, which the server shows as SENDING until a sent result
        // marks it.
        Host.waitFor(() -> work().getState() == WorkInfo.State.SUCCEEDED);
        assertEquals("0711111111", lastSms().getDestinationAddress());
        assertEquals("SENDING", server.smsStatus(15));
        assertEquals(7, notifications().size());
        // Finished work starts NewWorkerForegroundService again, which queues the next run.
        assertEquals(NewWorkerForegroundService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());

        controller.destroy();
        // The start that follows destroy is only recorded once the main looper's pending tasks
        // have run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NewWorkerForegroundService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        server.stop();
    }

    @Test
    public void oneShotTasksSendTheNextSmsAndShowPendingPushes() throws Exception {
        AdminServer server = Host.server();
        Host.saveSettings(server, true, true);
        // SendSMSTask returns 1 when it sent a message and 0 when the server had none left. The
        // second call takes SMS 16, whose text splits into two parts.
        assertEquals(1, (int) new SendSMSTask(Host.app()).execute().get());
        assertEquals("0711111111", lastSms().getDestinationAddress());
        assertEquals(1, (int) new SendSMSTask(Host.app()).execute().get());
        assertEquals(2, lastSms().getParts().size());
        assertEquals(2, lastSms().getSentIntents().size());
        // Each part gets its own sent PendingIntent, whose action joins the message id and the
        // number with a dash.
        assertEquals("16-0722222222", shadowOf(lastSms().getSentIntents().get(1)).getSavedIntent().getAction());
        assertEquals(0, (int) new SendSMSTask(Host.app()).execute().get());

        // The server hands out each push only once, so the second fetch gets nothing and returns
        // 0.
        assertEquals(1, (int) new GetPushMessagesTask(Host.app()).execute().get());
        assertEquals(7, notifications().size());
        assertEquals(0, (int) new GetPushMessagesTask(Host.app()).execute().get());
        server.stop();
    }

    @Test
    public void sentResultMarksSentOrCountsFailuresPerNumber() throws Exception {
        AdminServer server = Host.server();
        Host.saveSettings(server, true, false);
        // Both messages stay SENDING on the server after they are taken. Their sent PendingIntents
        // are kept so the test can play the radio's answer later.
        new SendSMSTask(Host.app()).execute().get();
        PendingIntent sent15 = lastSms().getSentIntents().get(0);
        new SendSMSTask(Host.app()).execute().get();
        PendingIntent sent16 = lastSms().getSentIntents().get(0);
        // Each generic failure for SMS 16 raises the static counter by one. The server still shows
        // SENDING before the third failure and FAILED only after it.
        for (int failures = 1; failures <= 3; failures++) {
            assertEquals("SENDING", server.smsStatus(16));
            sent16.send(Host.app(), SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(failures, NotificationWorker.SMS_GENERIC_ERROR_SENDING_STATUS);
        }
        Host.waitFor(() -> "FAILED".equals(server.smsStatus(16)));
        assertTrue(FileLog.getLogMessages().contains("Exceptie la trimiterea SMS-ului: SMS generic failure 2 sending sms to 0722222222"));

        // A success for SMS 15 marks it SENT and resets the shared counter to 0, even after
        // failures on another number.
        sent15.send(Host.app(), Activity.RESULT_OK, null);
        Host.waitFor(() -> "SENT".equals(server.smsStatus(15)));
        assertEquals(0, NotificationWorker.SMS_GENERIC_ERROR_SENDING_STATUS);
        Host.waitFor(() -> FileLog.getLogMessages().contains("Marcare ca Trimis mesaj id 15 a intors SENT"));

        // An action without the dash-separated number makes reading the second field fail; the
        // receiver must log the exception instead of throwing it.
        new SmsSentReceiver().onReceive(Host.app(), new Intent("15"));
        assertTrue(FileLog.getLogMessages().contains("Exceptie la trimiterea SMS-ului: Index 1 out of bounds"));
        server.stop();
    }

    @Test
    public void errorCountersStopPushAndSmsWithAnErrorNotification() throws Exception {
        AdminServer server = Host.server();
        Host.saveSettings(server, true, true);
        // With both counters at their maximum, the worker turns push and SMS sending off in the
        // settings and posts only error notification 66677. It takes no SMS from the server, yet
        // still reports success.
        NotificationWorker.PUSH_GET_ERROR_STATUS = NotificationWorker.PUSH_GET_ERROR_MAX_COUNT;
        NotificationWorker.SMS_GENERIC_ERROR_SENDING_STATUS = NotificationWorker.SMS_GENERIC_ERROR_MAX_COUNT;
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertFalse(SettingsService.getInstance().isSendingPush(Host.app()));
        assertFalse(SettingsService.getInstance().isSendingSMS(Host.app()));
        Notification error = shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(66677);
        assertEquals("Prea multe erori primite la cererea/trimiterea de sms", error.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, notifications().size());
        assertEquals("ADDED", server.smsStatus(15));

        // With both features off, a run only logs how long ago the last run was, here 0 seconds.
        runWorker();
        assertTrue(FileLog.getLogMessages().contains("Serviciul de sincronizare s-a executat ultima data acum 0 secunde"));
        server.stop();
    }

    @Test
    public void refusedRequestsAreCountedAndAnUnreachableServerRetries() throws Exception {
        AdminServer server = Host.server();
        // A wrong secret makes the server answer 401, which the worker counts once for pushes and
        // once for SMS while still reporting success.
        SettingsService.getInstance().saveSettings(Host.app(), server.url(), "gresit", true, true, 7, 7);
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals(1, NotificationWorker.PUSH_GET_ERROR_STATUS);
        assertEquals(1, NotificationWorker.SMS_GENERIC_ERROR_SENDING_STATUS);

        // With the server stopped, the connection fails; the worker then asks WorkManager for a
        // retry and posts notification 66677 with a general problem title.
        server.stop();
        assertEquals(ListenableWorker.Result.retry(), runWorker());
        Notification error = shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(66677);
        assertEquals("Problema Eltenor Admin SMS", error.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(FileLog.getLogMessages().contains("primire notificari Failed to connect"));
    }
}
