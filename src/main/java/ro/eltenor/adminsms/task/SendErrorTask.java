/*
 * Posts an error report, given as the first parameter, to the server's error-report endpoint as a
 * plain-text body. The installation id goes in the query and Basic credentials in the "Auth"
 * header. The task returns 1 whenever the exchange completes, whatever the HTTP status. It returns
 * -1 only when an exception is thrown, and that exception is also written to the file log.
 */
package ro.eltenor.adminsms.task;

import static android.content.ContentValues.TAG;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ro.eltenor.adminsms.service.SettingsService;
import ro.eltenor.adminsms.util.FileLog;

public class SendErrorTask extends AsyncTask<String, Void, Integer> {

    private Context context;

    public SendErrorTask(Context context) {

        this.context = context;
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {

            HttpUrl.Builder urlBuilder = HttpUrl.parse(SettingsService.getInstance().getAppURL(context) + "/admin-sms/error-report").newBuilder();
            urlBuilder.addQueryParameter("installationId", SettingsService.getInstance().getInstallationId(context));
            String urlErrorReport = urlBuilder.build().toString();


            String encodedCredentialsCheck = "Basic " + Base64.encodeToString((SettingsService.getInstance().getInstallationId(context) + ":" + SettingsService.getInstance().getSecretCode(context)).getBytes(), Base64.NO_WRAP);

            // params[0] must be present; an execute() call with no arguments throws here and takes
            // the -1 path.
            RequestBody body = RequestBody.create(MediaType.parse("text/plain"), params[0]);


            Request request = new Request.Builder()
                    .header("Auth", encodedCredentialsCheck)
                    .url(urlErrorReport)
                    .post(body)
                    .build();


            OkHttpClient client = new OkHttpClient();

            Response response = client.newCall(request).execute();
            // The body is read to its end only so the response is consumed; its content is not
            // used.
            response.body().string();


            return 1;

        } catch (Exception ex) {

            ex.printStackTrace();
            Log.e(TAG, String.valueOf(ex.getMessage()));

            FileLog.addLogMessage("Exceptie la trimiterea erorii catre server: " + ex.getMessage(), "I", context);

            return -1;
        }
    }

}
