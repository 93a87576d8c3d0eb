/*
 * Checks whether a newer build of the app exists, and either lets the user continue or leads them
 * through downloading and installing it. onCreate starts CheckNewVersionTask, and its string
 * result arrives in processFinish. That result is compared with R.string.current_version to choose
 * between finishing with RESULT_OK or showing the download button, which starts
 * DownloadInstallNewVersionTask. installNewVersion builds the installer intent for a downloaded
 * APK. The install field carries that intent across the round trip to the unknown-sources settings
 * screen, so onActivityResult can launch it. The caller can read the result code: RESULT_OK means
 * carry on with the current build, and RESULT_CANCELED means the installer was started.
 */
package ro.eltenor.adminsms.activity;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

import ro.eltenor.adminsms.R;
import ro.eltenor.adminsms.service.SettingsService;
import ro.eltenor.adminsms.task.CheckNewVersionTask;
import ro.eltenor.adminsms.task.DownloadInstallNewVersionTask;
import ro.eltenor.adminsms.util.AsyncResponse;

public class NewVersionCheckActivity extends AppCompatActivity implements AsyncResponse {

    private TextView newVersionCheckText;
    private Button downloadNewVersion;
    private Button bypassVersionCheckScreen;
    /**
     * Request code that lets onActivityResult tell the return from the unknown-sources settings
     * screen apart from other results.
     */
    private static final int REQUESTACTION_MANAGE_UNKNOWN_APP_SOURCES = 1;
    /**
     * Installer intent set only on the Android N and later path of installNewVersion. It is stored
     * here so onActivityResult can start it after the settings screen closes. The pre-N path uses
     * a local variable with the same name, so this field stays unset there.
     */
    private Intent install;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_check);

        newVersionCheckText = findViewById(R.id.newVersionCheckText);
        downloadNewVersion = findViewById(R.id.downloadNewVersion);
        bypassVersionCheckScreen = findViewById(R.id.bypassVersionCheckScreen);

        // Execute CheckNewVersionTask class to check for available updates
        new CheckNewVersionTask(this).execute();
    }

    //this override handles the response: an empty or "ERROR" response means the check failed, otherwise it is the latest version
    public void processFinish(String output){

        // An empty result or one starting with "ERROR" counts as a failed check. The bypass button
        // is shown so the user can still go on without updating.
        if(output.length() == 0 || output.startsWith("ERROR")) {
            newVersionCheckText.setText("A avut loc o eroare: " + output);
            bypassVersionCheckScreen.setVisibility(View.VISIBLE);
        } else {

            String currentInstalledVersion = getString(R.string.current_version);

            // This is an exact string comparison, so any difference counts as a new version. For
            // example, "1.2" installed against "1.2.0" returned would still show the download
            // button.
            if(!currentInstalledVersion.equals(output)) {
                newVersionCheckText.setText("Exista o noua versiune a aplicatiei. Va rugam apasati Descarcare Aplicatie si acceptati instalarea updateului.");
                downloadNewVersion.setVisibility(View.VISIBLE);
            } else {
                // Already up to date: the activity hands back the intent it was started with and
                // finishes, so the caller continues.
                setResult(RESULT_OK, getIntent());
                finish();
            }
        }
    }

    /**
     * Set on the first Back press and cleared again by a delayed runnable 2000 ms later.
     */
    boolean doubleBackToExitPressedOnce = false;
    @Override
    public void onBackPressed() {

        // The double-press rule applies only while settings are not yet stored. In that case a
        // second Back within 2 s closes the whole task with finishAffinity. Once settings exist,
        // Back behaves normally.
        if(!SettingsService.getInstance().areSettingsSet(this)) {
            if (doubleBackToExitPressedOnce) {
                finishAffinity();
                return;
            }

            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Apasati inca o data butonul Inapoi pt iesirea din aplicatie", Toast.LENGTH_SHORT).show();

            // Handler() binds to the current thread's looper, here the main thread, so the reset
            // runs on the UI thread. After it runs, a single press starts the two-press sequence
            // again.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        } else {
            super.onBackPressed();
        }
    }


    /**
     * From Android N onward the APK at destination is exposed through a FileProvider content URI
     * with authority packageName + ".provider", and the installer is granted read access to it.
     * Older versions pass insFile as a plain file URI instead. In both cases the MIME type comes
     * from DownloadManager for downloadID. After starting the installer, the activity finishes
     * with RESULT_CANCELED.
     */
    public void installNewVersion(String destination, long downloadID, DownloadManager downloadManager, File insFile) {

        //set up intent for accepting intent application
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //stage new install
            install = new Intent(Intent.ACTION_INSTALL_PACKAGE);

            // CLEAR_TOP replaces the flag set; FLAG_GRANT_READ_URI_PERMISSION is added afterwards
            // with addFlags so it is not overwritten.
            install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            //create content uri from installer file
            Uri apkURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider",
                    new File(destination));

            //set installer data type to apk
            install.setDataAndType(apkURI, downloadManager.getMimeTypeForDownloadedFile(downloadID));

            //make the temporary file readable for the installer
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            //ask for the permission to install from unknown sources if it is not granted yet
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                // On Android O and later, without the install-unknown-apps right, this opens the
                // per-app settings page and returns early. The activity stays open until
                // onActivityResult starts the stored intent.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                        .setData(Uri.parse(String.format("package:%s",getPackageName()))),REQUESTACTION_MANAGE_UNKNOWN_APP_SOURCES);
                //stay until the settings screen returns, onActivityResult then starts the installer
                return;
            } else {
                startActivity(install);
            }
        } else {
            // The local variable shadows the install field, so nothing is kept for
            // onActivityResult on this path.
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            install.setDataAndType(Uri.fromFile(insFile),
                    downloadManager.getMimeTypeForDownloadedFile(downloadID));
            startActivity(install);
        }
        // RESULT_CANCELED tells the caller that the update path was taken instead of continuing
        // into the app.
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    @Override
    public void onActivityResult(int requestcode, int resultcode, Intent result) {
        super.onActivityResult(requestcode,resultcode,result);
        // The installer is started whatever the settings screen returned;
        // canRequestPackageInstalls is not checked again here.
        if(requestcode == REQUESTACTION_MANAGE_UNKNOWN_APP_SOURCES) {
            //start the aquired installer intent
            startActivity(install);
            setResult(RESULT_CANCELED, getIntent());
            finish();
        }
    }

    public void downloadButtonClicked(View view) {
        new DownloadInstallNewVersionTask(this).execute();
    }

    /**
     * Lets the user go on after a failed check by reporting RESULT_OK, the same result as being up
     * to date.
     */
    public void bypassVersionCheckScreenClicked(View view) {
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
