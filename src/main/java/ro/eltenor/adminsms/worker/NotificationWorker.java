/*
 * Runs one background sync pass under WorkManager. It optionally fetches pending push messages
 * from the configured server and shows them as notifications, then optionally fetches the next
 * outgoing SMS and hands it to the platform SmsManager for sending. Both requests carry the stored
 * installation id and secret in an "Auth" header. Static counters, shared by every worker instance
 * in the process, count unsuccessful responses; when one reaches its limit, the matching feature
 * is stopped through SettingsService and an error notification is raised. Any exception returns
 * retry so WorkManager runs the work again.
 */
package ro.eltenor.adminsms.worker;

import static android.content.ContentValues.TAG;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Base64;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import ro.eltenor.adminsms.MainActivity;
import ro.eltenor.adminsms.model.PushMessage;
import ro.eltenor.adminsms.receiver.SmsSentReceiver;
import ro.eltenor.adminsms.service.SettingsService;
import ro.eltenor.adminsms.util.FileLog;
import ro.eltenor.adminsms.util.NotificationUtils;
import ro.eltenor.adminsms.util.Utils;

public class NotificationWorker extends Worker {

    /**
     * Kept from the constructor and passed to every FileLog, SettingsService and NotificationUtils
     * call.
     */
    private Context context;

    /**
     * Counts unsuccessful get-push responses. Being static, it persists across worker runs in the
     * same process, and only a non-empty push list sets it back to 0.
     */
    public static int PUSH_GET_ERROR_STATUS = 0;
    /**
     * With a limit of 10, push is stopped at the start of the run after the tenth unsuccessful
     * response, because the check comes before the fetch.
     */
    public static int PUSH_GET_ERROR_MAX_COUNT = 10;

    /**
     * The SMS counterpart of the push counter; this class only ever increments it.
     */
    public static int SMS_GENERIC_ERROR_SENDING_STATUS = 0;
    public static int SMS_GENERIC_ERROR_MAX_COUNT = 10;

    /**
     * Holds the start time of the last pass that reached the end. It is used only for the "ago"
     * log line and stays null until such a pass finishes in this process.
     */
    public static Date lastConnnectedLoop = null;
    public NotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public Result doWork() {
        try {
            // Captured before any network call, so the next run measures the gap from the start of
            // this pass.
            Date now =  new Date();
            if(lastConnnectedLoop != null) {
                FileLog.addLogMessage("Serviciul de sincronizare s-a executat ultima data " + Utils.ago(now,lastConnnectedLoop), "I", context);
            }else{
                FileLog.addLogMessage("Serviciul de sincronizare se executa acum" , "I", context);
            }
            // Checked on every run, so while the counter stays at or above the limit, each run
            // repeats the stop call and the notification.
            if (PUSH_GET_ERROR_STATUS >= PUSH_GET_ERROR_MAX_COUNT) {
                FileLog.addLogMessage("Prea multe erori primite la cererea de notificari", "I", context);
                FileLog.addLogMessage("SERVICIUL PUSH OPRIT. Verificati setarile pe server si din meniul aplicatiei si verificati daca idul Activului setat este corect", "E", context);
                SettingsService.getInstance().stopSendingPush(context);
                NotificationUtils.sendApplicationErrorNotification(context, "Prea multe erori primite la cererea de notificari", "SERVICIUL PUSH OPRIT. Intrati in aplicatie si apasati Refresh Loguri. Faceti eventual un Print Screen si trimiteti la ExempluSoft pe whatsapp 0700 000 000");

            }
            if (SettingsService.getInstance().isSendingPush(context)) {
                try {
                    OkHttpClient client = new OkHttpClient();
                    // HttpUrl.parse returns null for a malformed base URL, so newBuilder then
                    // throws, and the inner catch returns retry.
                    HttpUrl.Builder urlBuilder = HttpUrl.parse(SettingsService.getInstance().getAppURL(context) + "/admin-sms/get-push").newBuilder();
                    urlBuilder.addQueryParameter("installationId", SettingsService.getInstance().getInstallationId(context));
                    urlBuilder.addQueryParameter("pushAssetId", SettingsService.getInstance().getPushAssetId(context) + "");

                    String urlGetForWorker = urlBuilder.build().toString();
                    // Builds installationId:secret in Base64 with NO_WRAP, so no newline ends up
                    // in the header value.
                    String encodedCredentialsCheck = "Basic " + Base64.encodeToString((SettingsService.getInstance().getInstallationId(context) + ":" + SettingsService.getInstance().getSecretCode(context)).getBytes(), Base64.NO_WRAP);

                    Request request = new Request.Builder().header("Auth", encodedCredentialsCheck).url(urlGetForWorker).build();
                    // The call is synchronous; it blocks this worker thread until the server
                    // answers or the call throws.
                    Response response = client.newCall(request).execute();

                    // A failed status is logged and counted, but the body is still read below. For
                    // example, the first failure logs 0 and then sets the counter to 1.
                    if (!response.isSuccessful()) {
                        FileLog.addLogMessage(PUSH_GET_ERROR_STATUS + " Eroare la cererea de notificari: Serverul a intors " + response.code(), "E", context);
                        PUSH_GET_ERROR_STATUS += 1;
                    }

                    String responseString = response.body().string();

                    // An empty body means there is nothing to show, and the counter is left
                    // unchanged.
                    if ("".equals(responseString)) {
                        FileLog.addLogMessage("No push message to show.. Halting..", "I", context);

                    } else {
                        JsonElement mJson = JsonParser.parseString(responseString);
                        Gson gson = Utils.getGson();
                        // The body must be a JSON array of PushMessage; any other shape makes Gson
                        // throw into the catch below.
                        List<PushMessage> pushMessages = Arrays.asList(gson.fromJson(mJson, PushMessage[].class));

                        FileLog.addLogMessage("Showing " + pushMessages.size() + " notifications ", "I", context);
                        for (PushMessage pushMessage : pushMessages) {
                            NotificationUtils.createNotification(context, pushMessage);
                        }
                        // Only a non-empty response clears the count. Empty responses leave it as
                        // is, so failures separated only by empty responses still add up to the
                        // limit.
                        PUSH_GET_ERROR_STATUS = 0;
                    }
                } catch (Exception ex) {
                    FileLog.addLogMessage("Exceptie in serviciul de sincornizare primire notificari " + ex.getMessage(), "E", context);
                    NotificationUtils.sendApplicationErrorNotification(context);
                    ex.printStackTrace();
                    Log.e("ERROR", String.valueOf(ex.getMessage()));
                    // Returning here skips the SMS section for this run and leaves
                    // lastConnnectedLoop unchanged.
                    return Result.retry();
                }
            }

            // Same limit check as for push; stopSendingSMS runs before the isSendingSMS check
            // below.
            if (SMS_GENERIC_ERROR_SENDING_STATUS >= SMS_GENERIC_ERROR_MAX_COUNT) {
                FileLog.addLogMessage("Prea multe erori primite la cererea/trimiterea de sms", "I", context);
                FileLog.addLogMessage("SERVICIUL SMS OPRIT. Verificati setarile pe server si din meniul aplicatiei si verificati daca idul Activului setat este corect. De asemenea, verificati daca puteti trimite SMSuri de pe telefonul curent", "E", context);
                SettingsService.getInstance().stopSendingSMS(context);
                NotificationUtils.sendApplicationErrorNotification(context, "Prea multe erori primite la cererea/trimiterea de sms", "SERVICIUL SMS OPRIT. Intrati in aplicatie si apasati Refresh Loguri. Faceti eventual un Print Screen si trimiteti la ExempluSoft pe whatsapp 0700 000 000");
            }
            if (SettingsService.getInstance().isSendingSMS(context)) {
                try {
                    OkHttpClient client = new OkHttpClient();
                    HttpUrl.Builder urlBuilder = HttpUrl.parse(SettingsService.getInstance().getAppURL(context) + "/admin-sms/get-next-sms").newBuilder();
                    urlBuilder.addQueryParameter("installationId", SettingsService.getInstance().getInstallationId(context));
                    urlBuilder.addQueryParameter("smsAssetId", SettingsService.getInstance().getSMSAssetId(context) + "");

                    String urlGetForWorker = urlBuilder.build().toString();
                    String encodedCredentialsCheck = "Basic " + Base64.encodeToString((SettingsService.getInstance().getInstallationId(context) + ":" + SettingsService.getInstance().getSecretCode(context)).getBytes(), Base64.NO_WRAP);

                    Request request = new Request.Builder().header("Auth", encodedCredentialsCheck).url(urlGetForWorker).build();

                    Response response = client.newCall(request).execute();

                    if (!response.isSuccessful()) {
                        FileLog.addLogMessage(SMS_GENERIC_ERROR_SENDING_STATUS + " Eroare la trimiterea de SMS: Serverul a intors " + response.code(), "E", context);
                        SMS_GENERIC_ERROR_SENDING_STATUS += 1;
                    }

                    String responseString = response.body().string();

                    if ("".equals(responseString)) {
                        FileLog.addLogMessage("No SMS to send.. Halting..", "I", context);
                    } else {
                        // The body is a single JSON object; getString throws if its message,
                        // number or id field is missing.
                        JSONObject jObject = new JSONObject(responseString);
                        ArrayList<PendingIntent> sentPendingIntents = new ArrayList<>();
                        SmsManager sms = SmsManager.getDefault();

                        // divideMessage splits text longer than one SMS into parts. The loop adds
                        // one sent PendingIntent per part, in the same order, so both lists have
                        // the same size.
                        ArrayList<String> parts = sms.divideMessage(jObject.getString("message"));

                        for (int i = 0; i < parts.size(); i++) {
                            Intent intent = new Intent(context, SmsSentReceiver.class);
                            // The action encodes id and number; for example, id 42 and number N
                            // give "42-N". Every part of one message gets the same action and
                            // request code 0, so they share one broadcast identity, while
                            // different messages differ by action.
                            intent.setAction(jObject.getString("id") + "-" + jObject.getString("number"));
                            PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, intent, 0);
                            sentPendingIntents.add(i, sentPI);
                        }
                        // Passing null for the service centre and the delivery intents leaves only
                        // the sent results, which arrive later at SmsSentReceiver. This run only
                        // logs that sending was queued.
                        sms.sendMultipartTextMessage(jObject.getString("number"), null, parts, sentPendingIntents, null);
                        Log.i(TAG, "Message pushed to be sent " + jObject.get("id"));
                        FileLog.addLogMessage("Se trimite mesajul cu id-ul " + jObject.get("id"), "I", context);
                    }

                } catch (Exception ex) {
                    FileLog.addLogMessage("Exceptie in serviciul de sincronizare trimitere SMSuri " + ex.getMessage(), "E", context);
                    NotificationUtils.sendApplicationErrorNotification(context);
                    ex.printStackTrace();
                    Log.e("ERROR", String.valueOf(ex.getMessage()));
                    // A failure here also returns retry and leaves lastConnnectedLoop unchanged.
                    return Result.retry();
                }
            }
            //aici e tot ok deci fara send app error notification

            lastConnnectedLoop = now;
            // The assignment just above runs only when both sections either finished without an
            // exception or were skipped as disabled.
            FileLog.addLogMessage("NotificationWorker execution complete. Triggering service start", "I", context);

            //Start the service
            MainActivity.startService(context);
            // A non-success status alone does not fail the run; it ends in success unless reading
            // or parsing the body throws.
            return Result.success();

        } catch (Exception e) {
            // Catches anything thrown outside the two inner blocks, such as settings or logging
            // calls, and asks WorkManager to retry.
            FileLog.addLogMessage("EXCEPTIE in NotificationWorker " + e.getMessage(), "E", context);
            return Result.retry();
        }

    }
}
