/*
 * Tells the server that the SMS whose id is the first parameter failed to send, through an
 * authenticated GET to the mark-failure endpoint. The reply is expected to be a JSON object with
 * "id" and "status". Those values are written to the file log and the task returns 1. Any
 * exception, including a missing key or a body that is not JSON, returns -1 and is logged as an
 * error.
 */
package ro.eltenor.adminsms.task;

import static android.content.ContentValues.TAG;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import ro.eltenor.adminsms.service.SettingsService;
import ro.eltenor.adminsms.util.FileLog;

public class SendSMSFailureStatusTask extends AsyncTask<String, Void, Integer> {

    private Context context;

    public SendSMSFailureStatusTask(Context context) {

        this.context = context;
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {

            HttpUrl.Builder urlBuilder = HttpUrl.parse(SettingsService.getInstance().getAppURL(context) + "/admin-sms/mark-failure").newBuilder();
            urlBuilder.addQueryParameter("installationId", SettingsService.getInstance().getInstallationId(context));
            // params[0] is the message id; addQueryParameter encodes it, so an id of "12" appears
            // as id=12 in the URL.
            urlBuilder.addQueryParameter("id", params[0]);
            String urlMarkFailure = urlBuilder.build().toString();


            String encodedCredentialsCheck = "Basic " + Base64.encodeToString((SettingsService.getInstance().getInstallationId(context) + ":" + SettingsService.getInstance().getSecretCode(context)).getBytes(), Base64.NO_WRAP);
            Request request = new Request.Builder()
                    .header("Auth", encodedCredentialsCheck)
                    .url(urlMarkFailure)
                    .build();


            OkHttpClient client = new OkHttpClient();

            Response response = client.newCall(request).execute();
            String responseString = response.body().string();

            // An error page or an empty body is not a JSON object, so this constructor throws and
            // the catch block returns -1.
            JSONObject jObject = new JSONObject(responseString);

            // Only a "FAILED" status goes to logcat; any other status still reaches the file log
            // below and still returns 1.
            if ("FAILED".equals(jObject.get("status"))) {
                Log.i(TAG, "Message " + jObject.get("id") + " marked as Failed");
            }


            FileLog.addLogMessage("Marcare ca Netrimis mesaj id " + jObject.get("id") +
                    " a intors " + jObject.get("status"), "I", context);

            return 1;

        } catch (Exception ex) {

            ex.printStackTrace();
            Log.e(TAG, String.valueOf(ex.getMessage()));

            FileLog.addLogMessage("Marcare ca Netrimis exceptie: " + ex.getMessage(), "E", context);

            return -1;
        }
    }

}
