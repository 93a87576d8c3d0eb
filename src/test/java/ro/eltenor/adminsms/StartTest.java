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

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherRunsTheChainThenShowsStatusAndLog() throws Exception {
        AdminServer server = Host.server();
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ShadowActivity shadow = shadowOf(main);

        assertEquals(NewVersionCheckActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadow.receiveResult(new Intent(main, NewVersionCheckActivity.class), Activity.RESULT_OK, null);
        assertEquals(PermissionsCheckActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadow.receiveResult(new Intent(main, PermissionsCheckActivity.class), Activity.RESULT_OK, null);
        assertEquals(SetupScreenActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());

        Host.saveSettings(server, true, true);
        shadow.receiveResult(new Intent(main, SetupScreenActivity.class), Activity.RESULT_OK, null);
        assertEquals(NewWorkerForegroundService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        TextView status = main.findViewById(R.id.serverStatus);
        Host.waitFor(() -> status.getText().toString().contains("Numar mesaje netrimise pe server: 2"));
        assertTrue(((TextView) main.findViewById(R.id.logText)).getText().length() > 0);
        server.stop();
    }
}
