/*
 * Drives startup as a chain of screens, each started for a result. onCreate starts only the
 * version check, and onActivityResult picks every later step from the request code and result of
 * the step before it. When the chain succeeds, the service starts and refresh runs. refresh asks
 * for the server status in the background and reads the log right away. The status comes back
 * later through processGetServerStatusTaskFinish.
 */
package ro.eltenor.adminsms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import ro.eltenor.adminsms.activity.NewVersionCheckActivity;
import ro.eltenor.adminsms.activity.PermissionsCheckActivity;
import ro.eltenor.adminsms.activity.SetupScreenActivity;
import ro.eltenor.adminsms.model.MessageServiceStatus;
import ro.eltenor.adminsms.service.NewWorkerForegroundService;
import ro.eltenor.adminsms.service.SettingsService;
import ro.eltenor.adminsms.task.GetServerStatusTask;
import ro.eltenor.adminsms.util.FileLog;
import ro.eltenor.adminsms.worker.NotificationWorker;

/**
 * The app's start: runs the version check, the permissions check and, while settings are not
 * saved, the setup screen, each started for a result and followed only on RESULT_OK (-1). Then it
 * starts the sync service and shows the server status and the log.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * These request codes only need to differ from each other, so that each result can be matched
     * to the step that asked for it.
     */
    private static final int REQUEST_VERSION_CHECK = 1;
    private static final int REQUEST_PERMISSIONS_CHECK = 2;
    private static final int REQUEST_SETUP = 3;

    private TextView serverStatus;
    private TextView logText;

    /**
     * Static so that any Context can start the service; ContextCompat calls startForegroundService
     * on Android 8 and later.
     */
    public static void startService(Context context) {
        Intent serviceIntent = new Intent(context, NewWorkerForegroundService.class);
        ContextCompat.startForegroundService(context, serviceIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        serverStatus = findViewById(R.id.serverStatus);
        logText = findViewById(R.id.logText);

        startActivityForResult(new Intent(this, NewVersionCheckActivity.class), REQUEST_VERSION_CHECK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as leaving the version or permissions screen with
        // back, ends the app.
        if (resultCode != RESULT_OK) {
            // Leaving the settings opened from the main screen keeps the main screen.
            if (requestCode != REQUEST_SETUP) {
                finish();
            }
        } else if (requestCode == REQUEST_VERSION_CHECK) {
            startActivityForResult(new Intent(this, PermissionsCheckActivity.class), REQUEST_PERMISSIONS_CHECK);
        } else if (requestCode == REQUEST_PERMISSIONS_CHECK && !SettingsService.getInstance().areSettingsSet(this)) {
            startActivityForResult(new Intent(this, SetupScreenActivity.class), REQUEST_SETUP);
        } else {
            startService(this);
            refresh();
        }
    }

    private void refresh() {
        // This text stays until the background status request reports back.
        serverStatus.setText("Se cere statusul serverului...");
        new GetServerStatusTask(this).execute(SettingsService.getInstance().getAppURL(this));
        logText.setText(FileLog.getLogMessages());
    }

    /**
     * A null status shows the failure text; otherwise the status's own toString is shown.
     */
    public void processGetServerStatusTaskFinish(MessageServiceStatus messageServiceStatus) {
        if (messageServiceStatus == null) {
            serverStatus.setText("Nu s-a putut prelua statusul serverului");
        } else {
            serverStatus.setText(messageServiceStatus.toString());
        }
    }

    public void refreshLogs(View view) {
        refresh();
    }

    public void resetService(View view) {
        // Both NotificationWorker fields go back to 0 before the service is started again.
        NotificationWorker.PUSH_GET_ERROR_STATUS = 0;
        NotificationWorker.SMS_GENERIC_ERROR_SENDING_STATUS = 0;
        startService(this);
        refresh();
    }

    public void openSettings(View view) {
        startActivityForResult(new Intent(this, SetupScreenActivity.class), REQUEST_SETUP);
    }
}
