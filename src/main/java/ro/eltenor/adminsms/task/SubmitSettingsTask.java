/*
 * Checks the entered settings against the server on a background thread and reports the server's
 * reply back to the setup screen. doInBackground builds an authenticated GET request from the four
 * string parameters, reads the JSON reply and extracts its message text. onPostExecute then hands
 * that text, or an exception message, to the activity's processFinish.
 */
package ro.eltenor.adminsms.task;

import android.os.AsyncTask;
import android.util.Base64;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import ro.eltenor.adminsms.activity.SetupScreenActivity;
import ro.eltenor.adminsms.service.SettingsService;

public class SubmitSettingsTask extends AsyncTask<String, Void, String> {

    /**
     * Activity that supplies the context for reading the installation id and that receives the
     * result.
     */
    private SetupScreenActivity setupScreenActivity;

    public SubmitSettingsTask(SetupScreenActivity setupScreenActivity) {
        this.setupScreenActivity = setupScreenActivity;
    }

    /**
     * Expects params in this order: base app URL, secret, SMS asset id, push asset id. Any
     * failure, such as a body that is not JSON or has no message field, returns the exception
     * message instead of throwing.
     */
    @Override
    protected String doInBackground(String... params) {
        try {
            OkHttpClient client = new OkHttpClient();

            HttpUrl checkAppSettingURL = HttpUrl.parse(params[0] + "/admin-sms/check-app-settings");

            // HttpUrl.parse yields null when the combined string is not a valid http or https URL.
            if (checkAppSettingURL == null)
                return "URL-ul aplicatiei este invalid. Acesta trebuie sa inceapa cu https://. Ex: https://demo.example";


            HttpUrl.Builder urlBuilder = checkAppSettingURL.newBuilder();


            urlBuilder.addQueryParameter("installationId", SettingsService.getInstance().getInstallationId(setupScreenActivity));
            urlBuilder.addQueryParameter("smsAssetId", params[2]);
            urlBuilder.addQueryParameter("pushAssetId", params[3]);

            String urlGetForWorker = urlBuilder.build().toString();


            // Basic credentials are the installation id and the secret joined by a colon. NO_WRAP
            // keeps the Base64 text on one line, so the header value has no line break.
            String credentials = SettingsService.getInstance().getInstallationId(setupScreenActivity) + ":" + params[1];
            String encodedCredentialsCheck = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);


            Request request = new Request.Builder()
                    .header("Auth", encodedCredentialsCheck)
                    .url(urlGetForWorker)
                    .build();

            Response response = client.newCall(request).execute();

            String responseString = response.body().string();

            JSONObject responseBody = new JSONObject(responseString);

            return responseBody.getString("message");
        } catch (Exception ex) {
            ex.printStackTrace();

            return ex.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String output) {

        // Runs on the main thread, so the activity can update its views with the result directly.
        setupScreenActivity.processFinish(output);

    }
}
