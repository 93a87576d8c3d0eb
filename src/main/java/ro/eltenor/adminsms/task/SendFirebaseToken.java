/*
 * Registers the stored data-message token with the server by a GET to the enrollment endpoint. The
 * request carries the installation id, SMS asset id and token as query parameters, plus Basic
 * credentials in the "Auth" header. The task returns -1 when no token is stored, when the server
 * answers with a non-2xx status, or when an exception is thrown, and 1 otherwise. Each of those
 * failure paths writes a line to the file log.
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

import ro.eltenor.adminsms.service.SettingsService;
import ro.eltenor.adminsms.util.FileLog;

public class SendFirebaseToken extends AsyncTask<String, Void, Integer> {


    private Context context;


    public SendFirebaseToken(Context context) {


        this.context = context;
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {

            FileLog.addLogMessage("SendFirebaseToken - doInBackground", "I", context);

            // A missing token stops the task before any network call, since the token is a
            // required query parameter.
            if (SettingsService.getInstance().getSmsDataMessageToken(context) == null) {
                FileLog.addLogMessage("SendFirebaseToken - no token saved!", "I", context);
                return -1;
            }

            OkHttpClient client = new OkHttpClient();

            HttpUrl.Builder urlBuilder = HttpUrl.parse(SettingsService.getInstance().getAppURL(context) + "/admin-sms/enroll-data-message-device").newBuilder();
            urlBuilder.addQueryParameter("installationId", SettingsService.getInstance().getInstallationId(context));
            urlBuilder.addQueryParameter("smsAssetId", SettingsService.getInstance().getSMSAssetId(context) + "");
            // Passing the token through addQueryParameter makes HttpUrl percent-encode any
            // reserved characters it contains.
            urlBuilder.addQueryParameter("token", SettingsService.getInstance().getSmsDataMessageToken(context));

            String urlGetForWorker = urlBuilder.build().toString();

            String encodedCredentialsCheck = "Basic " + Base64.encodeToString((SettingsService.getInstance().getInstallationId(context) + ":" + SettingsService.getInstance().getSecretCode(context)).getBytes(), Base64.NO_WRAP);
            Request request = new Request.Builder()
                    .header("Auth", encodedCredentialsCheck)
                    .url(urlGetForWorker)
                    .build();


            Response response = client.newCall(request).execute();
            // Only the status is read, so the body is closed at once and its connection freed.
            response.close();

            // isSuccessful still works after close because the status line was read before the
            // body; any 2xx code counts as success.
            if (!response.isSuccessful()) {
                FileLog.addLogMessage(" Eroare la trimiterea tokenului: Serverul a intors " + response.code(), "E", context);
                return -1;
            }


            return 1;

        } catch (Exception ex) {
            FileLog.addLogMessage(" Exceptie la trimiterea tokenului " + ex.getMessage(), "E", context);
            ex.printStackTrace();
            Log.e(TAG, String.valueOf(ex.getMessage()));

            return -1;
        }
    }


}
