/*
 * Tests NewVersionCheckActivity, which fetches the latest version number. When the fetch fails or
 * returns nothing, the screen shows an error and a bypass button. A different version number
 * offers a download, and the app's own current_version finishes the screen with RESULT_OK. The
 * download test follows DownloadManager's completion broadcast through the unknown-sources
 * settings screen to an install intent carrying the app's FileProvider URI.
 */
package ro.eltenor.adminsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import ro.eltenor.adminsms.activity.NewVersionCheckActivity;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    @Test
    public void unreachableUpdateHostShowsErrorAndBypass() throws Exception {
        // The update host cannot be reached here, so the error text and bypass button only appear
        // once the fetch has failed; the test waits for that.
        NewVersionCheckActivity activity = Robolectric.buildActivity(NewVersionCheckActivity.class).setup().get();
        View bypass = activity.findViewById(R.id.bypassVersionCheckScreen);
        Host.waitFor(() -> bypass.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) activity.findViewById(R.id.newVersionCheckText)).getText().toString().startsWith("A avut loc o eroare: ERROR"));

        // Using the bypass lets the launch chain go on: the screen finishes with RESULT_OK, as it
        // does for a matching version.
        bypass.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void versionDecidesBetweenDownloadAndGoingOn() {
        NewVersionCheckActivity activity = Robolectric.buildActivity(NewVersionCheckActivity.class).setup().get();
        // An empty answer is treated as an error and shows the bypass rather than finishing.
        activity.processFinish("");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bypassVersionCheckScreen).getVisibility());
        // A different version, here 9.9.9, shows the download button and keeps the screen open.
        activity.processFinish("9.9.9");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloadNewVersion).getVisibility());
        assertTrue(!activity.isFinishing());
        // Only the app's own current_version string finishes the screen.
        activity.processFinish(activity.getString(R.string.current_version));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void downloadThenInstallThroughTheFileProvider() throws Exception {
        NewVersionCheckActivity activity = Robolectric.buildActivity(NewVersionCheckActivity.class).setup().get();
        activity.processFinish("9.9.9");
        activity.findViewById(R.id.downloadNewVersion).performClick();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowManager = shadowOf(manager);
        // The request reaches DownloadManager after the click returns, so the test waits for it
        // before checking the target file under the public Downloads folder.
        Host.waitFor(() -> shadowManager.getRequestCount() == 1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowManager.getRequest(0));
        assertTrue(request.getDestination().getPath().endsWith("/Download/acmesoft-admin-sms.apk"));

        // As on a device, the public Downloads folder lies in the external storage that FileProvider's external-path names.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // The broadcast carries the id that the shadow gave the enqueued download, as a real
        // DownloadManager's would.
        Cursor download = manager.query(new DownloadManager.Query());
        download.moveToFirst();
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID))));
        // Either outcome ends the wait, so a screen that finishes too early fails the next assert
        // instead of timing out.
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null || activity.isFinishing());
        // The screen waits for the settings screen to come back, then starts the installer.
        assertFalse(activity.isFinishing());
        Intent unknownSources = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, unknownSources.getAction());

        // Coming back from the settings screen with request code 1 starts the installer and
        // finishes the screen with no result set, so the code is 0, RESULT_CANCELED.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(activity).getResultCode());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The install URI uses the provider authority and its downloads path name, not the file
        // system path.
        assertEquals("content://ro.eltenor.adminsms.provider/downloads/acmesoft-admin-sms.apk", install.getData().toString());
    }
}
