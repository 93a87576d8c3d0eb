/*
 * Fetches a plain-text version file over HTTP on a background thread and hands it to the
 * activity's processFinish on the UI thread. It passes on either the trimmed file contents or an
 * "ERROR: " string describing the failure. No task parameters are read, because the address is
 * fixed.
 */
package ro.eltenor.adminsms.task;

import android.os.AsyncTask;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ro.eltenor.adminsms.activity.NewVersionCheckActivity;

public class CheckNewVersionTask extends AsyncTask<String, Void, String> {

    private NewVersionCheckActivity newVersionCheckActivity;

    public CheckNewVersionTask(NewVersionCheckActivity newVersionCheckActivity) {
        this.newVersionCheckActivity = newVersionCheckActivity;
    }

    @Override
    protected String doInBackground(String... params) {
        try {

            OkHttpClient client = new OkHttpClient();

            HttpUrl checkAppVersionURL =
                    HttpUrl.parse("https://www.acmesoft.example/resources/app/acmesoft-admin-sms-version.txt");

            HttpUrl.Builder urlBuilder = checkAppVersionURL.newBuilder();

            String urlGetForWorker = urlBuilder.build().toString();

            Request request = new Request.Builder()
                    .url(urlGetForWorker)
                    .build();


            Response response = client.newCall(request).execute();


            // trim drops surrounding whitespace such as a trailing newline, so a body of "2.1\n"
            // is delivered as "2.1".
            String responseString = response.body().string();

            return responseString.trim();

        } catch (Exception ex) {

            ex.printStackTrace();

            // Failures are reported inside the string rather than as null, so processFinish must
            // tell them apart by the "ERROR: " prefix.
            return "ERROR: " + ex.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String output) {
        newVersionCheckActivity.processFinish(output);
    }


}
