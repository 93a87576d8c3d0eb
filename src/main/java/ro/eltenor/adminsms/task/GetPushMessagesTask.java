/*
 * Polls the server for pending push messages and raises a local notification for each one, with no
 * UI callback. The request carries the installation and push asset ids as query parameters and
 * Basic credentials in an "Auth" header. Failures increment the static
 * NotificationWorker.PUSH_GET_ERROR_STATUS counter, and a fully handled reply resets it to 0. The
 * result is -1 on failure, 0 when nothing is pending and 1 after the notifications are created.
 */
package ro.eltenor.adminsms.task;

import static android.content.ContentValues.TAG;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ro.eltenor.adminsms.model.PushMessage;
import ro.eltenor.adminsms.service.SettingsService;
import ro.eltenor.adminsms.util.FileLog;
import ro.eltenor.adminsms.util.NotificationUtils;
import ro.eltenor.adminsms.util.Utils;
import ro.eltenor.adminsms.worker.NotificationWorker;

public class GetPushMessagesTask extends AsyncTask<String, Void, Integer> {

    private Context context;

    public GetPushMessagesTask(Context context) {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {

            FileLog.addLogMessage("GetPushMessagesTask - doInBackground", "I", context);

            OkHttpClient client = new OkHttpClient();

            HttpUrl.Builder urlBuilder = HttpUrl.parse(SettingsService.getInstance().getAppURL(context) + "/admin-sms/get-push").newBuilder();
            urlBuilder.addQueryParameter("installationId", SettingsService.getInstance().getInstallationId(context));
            urlBuilder.addQueryParameter("pushAssetId", SettingsService.getInstance().getPushAssetId(context) + "");

            String urlGetForWorker = urlBuilder.build().toString();

            // Same credential scheme as the other tasks: the Base64 of "installationId:secretCode"
            // without line wrapping, sent under the header name "Auth".
            String encodedCredentialsCheck = "Basic " + Base64.encodeToString((SettingsService.getInstance().getInstallationId(context) + ":" + SettingsService.getInstance().getSecretCode(context)).getBytes(), Base64.NO_WRAP);
            Request request = new Request.Builder()
                    .header("Auth", encodedCredentialsCheck)
                    .url(urlGetForWorker)
                    .build();


            Response response = client.newCall(request).execute();

            if (!response.isSuccessful()) {
                // The counter is read before it is incremented, so the first failure after a reset
                // logs "0 Eroare..." and the next one logs "1 Eroare...".
                FileLog.addLogMessage(NotificationWorker.PUSH_GET_ERROR_STATUS + " Eroare la cererea de notificari: Serverul a intors " + response.code(), "E", context);
                NotificationWorker.PUSH_GET_ERROR_STATUS++;
                // The body is never read on this path, so closing the response here releases its
                // connection.
                response.close();
                return -1;
            }
            String responseString = response.body().string();

            // An empty body means nothing is pending, which leaves the error counter as it was
            // instead of resetting it.
            if ("".equals(responseString)) {
                //there is no message pending to be shown
                FileLog.addLogMessage("No push message to show.. Halting..", "I", context);

                return 0;
            }


            JsonElement mJson = JsonParser.parseString(responseString);
            Gson gson = Utils.getGson();

            List<PushMessage> pushMessages = Arrays.asList(gson.fromJson(mJson, PushMessage[].class));

            FileLog.addLogMessage("Showing " + pushMessages.size() + " notifications ", "I", context);

            // Each array entry yields one notification, so a reply holding three messages produces
            // three notifications, in array order.
            for (PushMessage pushMessage : pushMessages) {
                NotificationUtils.createNotification(context, pushMessage);
            }
            // The reset is reached only after every createNotification call has returned, so an
            // exception thrown from one of them counts as a failure instead.
            NotificationWorker.PUSH_GET_ERROR_STATUS = 0;
            return 1;

        } catch (Exception ex) {

            FileLog.addLogMessage("Eroare la cererea de notificari: " + ex.getMessage(), "E", context);
            NotificationWorker.PUSH_GET_ERROR_STATUS++;
            ex.printStackTrace();
            Log.e(TAG, String.valueOf(ex.getMessage()));

            return -1;
        }
    }


}
