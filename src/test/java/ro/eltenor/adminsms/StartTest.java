/*
 * Drives MainActivity under Robolectric. Launching must walk through the version check,
 * permissions check and setup screens in that order, and only a RESULT_OK from one screen starts
 * the next. A cancelled screen must end MainActivity. After setup, the foreground service starts
 * and the status and log views fill from the local HTTP server.
 */
package ro.eltenor.adminsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import adminserver.AdminServer;
import ro.eltenor.adminsms.activity.NewVersionCheckActivity;
import ro.eltenor.adminsms.activity.PermissionsCheckActivity;
import ro.eltenor.adminsms.activity.SetupScreenActivity;
import ro.eltenor.adminsms.service.NewWorkerForegroundService;
import ro.eltenor.adminsms.task.SendSMSSentStatusTask;
import ro.eltenor.adminsms.worker.NotificationWorker;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherRunsTheChainThenShowsStatusAndLog() throws Exception {
        AdminServer server = Host.server();
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        // setup() runs create, start and resume, so MainActivity has already started the first
        // screen of its chain before the asserts read it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ShadowActivity shadow = shadowOf(main);

        // Each screen is started for a result, so the next one is taken from the shadow's record
        // of startActivityForResult calls rather than from plain starts.
        assertEquals(NewVersionCheckActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Robolectric launches no real screen, so the result is delivered by hand; only RESULT_OK
        // moves the chain on, as the cancel test shows with RESULT_CANCELED.
        shadow.receiveResult(new Intent(main, NewVersionCheckActivity.class), Activity.RESULT_OK, null);
        assertEquals(PermissionsCheckActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadow.receiveResult(new Intent(main, PermissionsCheckActivity.class), Activity.RESULT_OK, null);
        assertEquals(SetupScreenActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The settings are saved before the setup screen returns, so what MainActivity starts
        // after that result already points at this server.
        Host.saveSettings(server, true, true);
        shadow.receiveResult(new Intent(main, SetupScreenActivity.class), Activity.RESULT_OK, null);
        assertEquals(NewWorkerForegroundService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        TextView status = main.findViewById(R.id.serverStatus);
        // The status text arrives after a request to the server, so the test waits for it; the
        // server counts every message whose status is not SENT, and none has been marked yet.
        Host.waitFor(() -> status.getText().toString().contains("Numar mesaje netrimise pe server: 2"));
        assertTrue(((TextView) main.findViewById(R.id.logText)).getText().length() > 0);
        server.stop();
    }

    @Test
    public void chainStopsWhenAScreenIsLeftWithoutOk() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cancelling the first screen, the version check, must make MainActivity finish instead of
        // starting the permissions screen.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void serverStatusShowsTheLastSentSmsOrAnError() throws Exception {
        AdminServer server = Host.server();
        Host.saveSettings(server, true, false);
        // get() blocks until SMS 15 is marked SENT on the server, so the status loaded afterwards
        // can name it as the last sent message.
        new SendSMSSentStatusTask(Host.app()).execute("15").get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = main.findViewById(R.id.serverStatus);
        // A null result must replace the status with the fixed error text.
        main.processGetServerStatusTaskFinish(null);
        assertEquals("Nu s-a putut prelua statusul serverului", status.getText().toString());

        // A nonzero value set here shows that resetService clears the static SMS error counter as
        // well as starting the foreground service again.
        NotificationWorker.SMS_GENERIC_ERROR_SENDING_STATUS = 5;
        main.resetService(null);
        assertEquals(0, NotificationWorker.SMS_GENERIC_ERROR_SENDING_STATUS);
        assertEquals(NewWorkerForegroundService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        Host.waitFor(() -> status.getText().toString().contains("15 catre 0711111111 (SENT): Programare maine"));
        // Only one message is left unsent because SMS 15 is now SENT, and the server counts every
        // message in any other state.
        assertTrue(status.getText().toString().contains("Numar mesaje netrimise pe server: 1"));
        server.stop();
    }
}
