/*
 * Handles the sent-status result of an outgoing SMS, whose intent action encodes the message id
 * and number as "id-number". On success, it resets the shared generic-failure counter in
 * NotificationWorker and reports the id as sent. A generic failure is counted per number in
 * SMSFailToSendCache, and the id is reported as failed once that number reaches its limit. Other
 * error codes are only logged.
 */
package ro.eltenor.adminsms.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import ro.eltenor.adminsms.service.SMSFailToSendCache;
import ro.eltenor.adminsms.task.SendSMSFailureStatusTask;
import ro.eltenor.adminsms.task.SendSMSSentStatusTask;
import ro.eltenor.adminsms.util.FileLog;
import ro.eltenor.adminsms.worker.NotificationWorker;

public class SmsSentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            int resultCode = getResultCode();
            String smsIdNumber = intent.getAction();
            // An action without "-" makes index 1 out of range, and a null action throws; both
            // cases fall to the catch below and are only logged.
            String[] splittedText = smsIdNumber.split("-");
            String smsId = splittedText[0];
            String number = splittedText[1];
            if (resultCode == Activity.RESULT_OK) {
                NotificationWorker.SMS_GENERIC_ERROR_SENDING_STATUS = 0;
                new SendSMSSentStatusTask(context).execute(smsId);
            } else {
                // Result codes not matched below leave this message empty, so only the log prefix
                // is written.
                String errorMessage = "";
                switch (resultCode) {
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        FileLog.addLogMessage("Exceptie la trimiterea SMS-ului: " +
                                "RESULT_ERROR_GENERIC_FAILURE ", "E", context);
                        errorMessage = "SMS generic failure " +
                                NotificationWorker.SMS_GENERIC_ERROR_SENDING_STATUS + " sending sms to " + number;
                        SMSFailToSendCache.addNumberToCache(number);
                        // This check first passes on the third generic failure for this number and
                        // stays true after that, so every later failed message to that number is
                        // also reported as failed.
                        if (SMSFailToSendCache.hasReachedMaxNumberOfErrors(number)) {
                            new SendSMSFailureStatusTask(context).execute(smsId);
                        }
                        NotificationWorker.SMS_GENERIC_ERROR_SENDING_STATUS++;
                        // Reaching SMS_GENERIC_ERROR_MAX_COUNT replaces the logged text with a
                        // shutdown warning.
                        if (NotificationWorker.SMS_GENERIC_ERROR_SENDING_STATUS >= NotificationWorker.SMS_GENERIC_ERROR_MAX_COUNT) {
                            errorMessage = "WORKER SHUTTING DOWN! TOO MANY GENERIC FAILURES";
                        }
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        errorMessage = "SMS no service";
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        errorMessage = "SMS null PDU - RESULT_ERROR_NULL_PDU";
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        errorMessage = "SMS radio OFF - RESULT_ERROR_RADIO_OFF";
                        break;
                }
                FileLog.addLogMessage("Exceptie la trimiterea SMS-ului: " +
                        errorMessage, "E", context);
            }
        } catch (Exception e) {
            FileLog.addLogMessage("Exceptie la trimiterea SMS-ului: " +
                    e.getMessage(), "E", context);
        }
    }

}
