/*
 * Works through each permission and setting the app needs until all are granted, then finishes
 * with RESULT_OK. go() re-evaluates everything on create, on restart, and after each grant. It
 * sets the needsToAccept flags and builds the explanation text. okButtonClicked acts only on the
 * first pending item, in a fixed order: notifications, SMS, phone calls, storage write, storage
 * read. In onRequestPermissionsResult a grant clears its flag and calls go() again, while a denial
 * is asked again only when shouldShowRequestPermissionRationale is true. Notification channels are
 * created whenever notifications are found enabled, and the battery-optimization exemption is
 * requested at most once per activity instance.
 */
package ro.eltenor.adminsms.activity;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import ro.eltenor.adminsms.R;
import ro.eltenor.adminsms.service.SettingsService;
import ro.eltenor.adminsms.util.NotificationUtils;

public class PermissionsCheckActivity extends AppCompatActivity {

    TextView pcTextIntro;
    /**
     * These four request codes route each answer to its case in onRequestPermissionsResult.
     */
    private static final int REQUEST_SEND_SMS = 2;
    private static final int REQUEST_CALL_PHONE = 3;
    private static final int REQUEST_WRITE_EXTERNAL = 4;
    private static final int REQUEST_READ_EXTERNAL = 5;
    /**
     * The SMS, call and storage flags are only ever set to true in go(). Each returns to false
     * only when its permission is granted in onRequestPermissionsResult.
     */
    private boolean needsToAcceptSMS;
    private boolean needsToAcceptCall;
    private boolean needsToAcceptExternalWrite;
    private boolean needsToAcceptExternalRead;
    private boolean needsToAcceptNotifications;
    private NotificationManagerCompat mNotificationManagerCompat;
    /**
     * This is an instance field, so a recreated activity will ask for the exemption again.
     */
    private boolean askedToIgnoreBatteryOptimizations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions_check);

        pcTextIntro = findViewById(R.id.pcTextIntro);

        go();
    }

    // Back from the notification settings screen, or from elsewhere: check everything again
    @Override
    protected void onRestart() {
        super.onRestart();
        go();
    }

    /**
     * Only one item is handled per press. After each grant, go() refreshes the flags and the next
     * press moves on to the next pending item.
     */
    public void okButtonClicked(View view) {

        if(needsToAcceptNotifications) {
            openNotificationSettingsForApp();
        } else if(needsToAcceptSMS) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, REQUEST_SEND_SMS);
        } else if(needsToAcceptCall) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
        } else if(needsToAcceptExternalWrite) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL);
        } else if(needsToAcceptExternalRead) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL);
        }
    }

    /**
     * Channels exist only on Android O and later. go() can call this many times;
     * NotificationManager keeps a channel that already has the same id instead of creating a
     * duplicate.
     */
    private void createNotificationsChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel for general notifications
            NotificationChannel notificationChannel = NotificationUtils.createNotificationChannel(this);
            NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);

            // Create channel for service running notification
            NotificationChannel notificationChannelServiceRunning = NotificationUtils.createServiceRunningNotificationChannel(this);
            notificationManager.createNotificationChannel(notificationChannelServiceRunning);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SEND_SMS:
                // grantResults can be empty if the request was interrupted, and the length check
                // treats that as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    needsToAcceptSMS = false;
                    go();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS)) {

                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, REQUEST_SEND_SMS);
                }
                break;

            case REQUEST_CALL_PHONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    needsToAcceptCall = false;
                    go();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {

                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
                }
                break;

            case REQUEST_WRITE_EXTERNAL:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    needsToAcceptExternalWrite = false;
                    go();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL);
                }
                break;

            case REQUEST_READ_EXTERNAL:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    needsToAcceptExternalRead = false;
                    go();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL);
                }
                break;
        }
    }

    private void go() {

        // The text is rebuilt from scratch on every call, so only the items still missing are
        // listed.
        String pcTextIntroText = "";

        // Notifications

        this.mNotificationManagerCompat = NotificationManagerCompat.from(this.getApplicationContext());

        // Unlike the other flags, this one is recomputed both ways on every pass, so notifications
        // enabled in system settings are picked up in onRestart.
        if(this.mNotificationManagerCompat.areNotificationsEnabled()) {
            this.needsToAcceptNotifications = false;
            createNotificationsChannel();
        } else {
            this.needsToAcceptNotifications = true;
            pcTextIntroText += "\nPentru a putea primi notificari cu privire la programarile pacientilor sau clientilor dvs. trebuie sa activati notificarile pentru aceasta aplicatie.";
        }


        // SMS Send

        int smsSendPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS);

        if (smsSendPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            // SEND_SMS is required only when SMS sending is turned on in the stored settings;
            // otherwise a missing grant is ignored.
            if(SettingsService.getInstance().isSendingSMS(this)) {
                needsToAcceptSMS = true;

                pcTextIntroText += "\nPentru a putea trimite SMS-uri de pe dispozitivul dvs. trebuie sa acceptati dreptul de a trimite SMSuri.";
            }
        }

        // Dial Phone Numbers

        int callPhonePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);

        if (callPhonePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            needsToAcceptCall = true;

            pcTextIntroText += "\nPentru a putea contacta clientii sau pacientii dvs. direct din contextul notificarii trebuie sa acceptati dreptul aplicatiei de a accesa modulul telefon.";
        }

        // Write To Files
        int externalWritePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int externalReadPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        // Write and read keep separate flags but share one explanatory paragraph, which is added
        // once even if both are missing.
        if (externalWritePermissionCheck != PackageManager.PERMISSION_GRANTED || externalReadPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if(externalWritePermissionCheck != PackageManager.PERMISSION_GRANTED) {
                needsToAcceptExternalWrite = true;
            }
            if(externalReadPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                needsToAcceptExternalRead = true;
            }

            pcTextIntroText += "\nPentru a putea instala pachete de update ale aplicatiei avem nevoie de acces la sistemul de fisiere, acolo unde noua versiune va fi descarcata cand este cazul si de a instala noul pachet.";
        }

        // Exempt Doze
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = getPackageName();

            // Check if app is Doze & App standby exempted
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The exemption prompt does not block finishing. The activity may call finish() below
            // while the system dialog is shown.
            if (!askedToIgnoreBatteryOptimizations && !pm.isIgnoringBatteryOptimizations(packageName)) {
                // Battery optimization is not disabled for the app, ask for that once
                askedToIgnoreBatteryOptimizations = true;
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        }


        // All five flags must be false. Otherwise the accumulated text is shown and the user
        // proceeds through okButtonClicked.
        if(!needsToAcceptSMS && !needsToAcceptNotifications && !needsToAcceptCall && !needsToAcceptExternalWrite && !needsToAcceptExternalRead) {

            setResult(RESULT_OK, getIntent());
            finish();

        } else {
            pcTextIntroText += "\nApasati butonul 'Am inteles' si acceptati permisiunile ce vor urma.";
            pcTextIntro.setText(pcTextIntroText);
        }
    }

    private void openNotificationSettingsForApp(){
        Intent intent = new Intent();
        // This uses the action string directly. The two extras identify this app to the
        // notification settings screen.
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.putExtra("app_package", getPackageName());
        intent.putExtra("app_uid", getApplicationInfo().uid);
        startActivity(intent);
    }

    public void downloadButtonClicked(View view) {
    }
}
