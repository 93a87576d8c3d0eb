/*
 * Queues a download of the app APK into the public Downloads folder through the system
 * DownloadManager. It then registers a receiver that waits for that download's completion
 * broadcast and passes the path, download id, manager and file to the activity's
 * installNewVersion. The background task returns as soon as the download is queued. The install
 * step runs later, in the receiver on the main thread, so onPostExecute has nothing to do.
 */
package ro.eltenor.adminsms.task;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

import ro.eltenor.adminsms.activity.NewVersionCheckActivity;

public class DownloadInstallNewVersionTask extends AsyncTask<String, Void, String> {


    private NewVersionCheckActivity newVersionCheckActivity;


    public DownloadInstallNewVersionTask(NewVersionCheckActivity newVersionCheckActivity) {
        this.newVersionCheckActivity = newVersionCheckActivity;
    }

    @Override
    protected String doInBackground(String... params) {

        final String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" +
                "acmesoft-admin-sms" + ".apk";

        Uri uri = Uri.parse("file://" + destination);

        final File file = new File(destination);
        // An earlier copy at this path is removed before queuing, so the file later handed to
        // installNewVersion comes from this download.
        if (file.exists())
            file.delete();

        String url = "https://www.acmesoft.example/resources/app/acmesoft-admin-sms.apk";


        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription("Se descarca o noua versiune");
        request.setTitle("Acmesoft Admin SMS");


        request.setDestinationUri(uri);


        final DownloadManager manager = (DownloadManager) newVersionCheckActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        final long downloadId = manager.enqueue(request);


        BroadcastReceiver onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                // The completion broadcast fires for every finished download on the device, so
                // only the id returned by enqueue is acted on. A broadcast without the extra reads
                // as -1 and is skipped like any other download's.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
                    return;
                }

                // Unregistering before installing means this receiver acts only once, and the
                // activity stops delivering further completion broadcasts to it.
                newVersionCheckActivity.unregisterReceiver(this);

                newVersionCheckActivity.installNewVersion(destination, downloadId, manager, file);

            }


        };


        newVersionCheckActivity.registerReceiver(onComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));


        // The empty string carries no meaning, because the outcome of the download arrives through
        // the receiver instead.
        return "";
    }

    @Override
    protected void onPostExecute(String output) {

    }


}
