/*
 * Fetches the next pending SMS from the server and hands it to the phone's SMS service for
 * sending. The reply is a JSON object with "id", "number" and "message". The text is split into
 * parts, each part gets a PendingIntent aimed at SmsSentReceiver whose action encodes the id and
 * number, and all parts go out as one multipart send. Server errors and exceptions increment the
 * static NotificationWorker.SMS_GENERIC_ERROR_SENDING_STATUS counter, which this task only ever
 * increments. The result is -1 on failure, 0 when nothing is pending and 1 once the send is handed
 * off.
 */
package ro.eltenor.adminsms.task;

import static android.content.ContentValues.TAG;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.SmsManager;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import ro.eltenor.adminsms.receiver.SmsSentReceiver;
import ro.eltenor.adminsms.service.SettingsService;
import ro.eltenor.adminsms.util.FileLog;
import ro.eltenor.adminsms.worker.NotificationWorker;

public class SendSMSTask extends AsyncTask<String, Void, Integer> {

    private Context context;


    public SendSMSTask(Context context) {


        this.context = context;
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {

            FileLog.addLogMessage("SendSMSTask - doInBackground", "I", context);

            OkHttpClient client = new OkHttpClient();

            HttpUrl.Builder urlBuilder = HttpUrl.parse(SettingsService.getInstance().getAppURL(context) + "/admin-sms/get-next-sms").newBuilder();
            urlBuilder.addQueryParameter("installationId", SettingsService.getInstance().getInstallationId(context));
            urlBuilder.addQueryParameter("smsAssetId", SettingsService.getInstance().getSMSAssetId(context) + "");


            String urlGetForWorker = urlBuilder.build().toString();

            String encodedCredentialsCheck = "Basic " + Base64.encodeToString((SettingsService.getInstance().getInstallationId(context) + ":" + SettingsService.getInstance().getSecretCode(context)).getBytes(), Base64.NO_WRAP);
            Request request = new Request.Builder()
                    .header("Auth", encodedCredentialsCheck)
                    .url(urlGetForWorker)
                    .build();


            Response response = client.newCall(request).execute();

            if (!response.isSuccessful()) {
                // The counter is logged before it is incremented, so the number shown is the count
                // of earlier failures.
                FileLog.addLogMessage(NotificationWorker.SMS_GENERIC_ERROR_SENDING_STATUS + " Eroare la trimiterea de SMS: Serverul a intors " + response.code(), "E", context);
                NotificationWorker.SMS_GENERIC_ERROR_SENDING_STATUS++;
                response.close();
                return -1;

            }
            String responseString = response.body().string();

            // An empty body means no message is pending; the error counter is left unchanged.
            if ("".equals(responseString)) {
                //there is no message pending to be sent
                FileLog.addLogMessage("No message to send.. Halting..", "I", context);

                return 0;
            }


            JSONObject jObject = new JSONObject(responseString);

            final ArrayList<PendingIntent> sentPendingIntents = new ArrayList<>();

            SmsManager sms = SmsManager.getDefault();
            // divideMessage splits the text to fit single SMS size limits; with the GSM 7-bit
            // alphabet a 200-character text becomes parts of 153 and 47 characters, so two
            // PendingIntents are built below.
            ArrayList<String> parts = sms.divideMessage(jObject.getString("message"));

            // one sent-status intent per message part, tagged with "<id>-<number>"
            for (int i = 0; i < parts.size(); i++) {
                Intent intent = new Intent(context, SmsSentReceiver.class);

                // For id 42 the action becomes "42-" followed by the number, which lets
                // SmsSentReceiver tell which server message a result belongs to.
                intent.setAction(jObject.getString("id") + "-" + jObject.getString("number"));
                PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, intent, 0);

                // The list must hold one intent per part at the same position, which the index i
                // keeps aligned.
                sentPendingIntents.add(i, sentPI);

            }

            // A null service-center address selects the default one, and a null delivery list
            // requests no delivery reports. Send results reach SmsSentReceiver later, so returning
            // 1 means only that the send was handed off.
            sms.sendMultipartTextMessage(jObject.getString("number"), null, parts, sentPendingIntents, null);

            Log.i(TAG, "Message pushed to be sent " + jObject.get("id"));
            FileLog.addLogMessage("Se trimite mesajul cu id-ul " + jObject.get("id"), "I", context);
            return 1;

        } catch (Exception ex) {
            // A missing JSON field or an exception from SmsManager lands here, and nothing is sent
            // when the failure happens before sendMultipartTextMessage.
            FileLog.addLogMessage(NotificationWorker.SMS_GENERIC_ERROR_SENDING_STATUS + " Eroare la trimiterea SMSului: " + ex.getMessage(), "E", context);
            NotificationWorker.SMS_GENERIC_ERROR_SENDING_STATUS++;
            ex.printStackTrace();
            Log.e(TAG, String.valueOf(ex.getMessage()));

            return -1;
        }
    }


}
