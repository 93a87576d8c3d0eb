/*
 * Reads and writes the app's settings in one private SharedPreferences file through a lazily
 * created shared instance. saveSettings stores the server URL, the secret code, the SMS and push
 * switches, and their asset ids together, then starts SendFirebaseToken. The other methods read
 * single values with fixed defaults, switch one feature off, or keep the messaging token and a
 * generated installation id. Every write uses commit, so the data is on disk before the method
 * returns.
 */
package ro.eltenor.adminsms.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import ro.eltenor.adminsms.task.SendFirebaseToken;

public class SettingsService {

    private static SettingsService instance;
    /**
     * These are short keys in the settings file; renaming one makes values saved under the old key
     * unreadable, and the getters then return their defaults.
     */
    private final String SETTINGS_PREF_FILE = "ro.eltenor.adminsms.settings";
    private final String SECRET_CODE_SPK = "scrcd";
    private final String DOMAIN_SPK = "dmn";
    private final String SEND_SMS_SPK = "ssms";
    private final String SEND_SMS_ASSET_ID_SPK = "ssmsai";
    private final String DISPLAY_PUSH_SPK = "dpsh";
    private final String DISPLAY_PUSH_ASSET_ID_SPK = "dpshai";
    private final String INSTALLATION_ID = "install_id";
    private final String SMS_DATA_MESSAGE_TOKEN = "sms_data_message_token";

    /**
     * True only when both the secret code and server URL keys exist; the switches and asset ids
     * are not checked.
     */
    public boolean areSettingsSet(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                SETTINGS_PREF_FILE, Context.MODE_PRIVATE);
        return sharedPref.contains(SECRET_CODE_SPK) && sharedPref.contains(DOMAIN_SPK);
    }

    /**
     * Creates the single instance on the first call. All state lives in SharedPreferences, so the
     * instance itself holds no data.
     */
    public static SettingsService getInstance() {
        if (instance == null) {
            instance = new SettingsService();
        }
        return instance;
    }

    public void saveSettings(Context context, String url, String secret,
                             Boolean mSmsCheckChecked, Boolean mPushCheckChecked, int smsAssetId, int pushAssetId) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                SETTINGS_PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(SEND_SMS_ASSET_ID_SPK, smsAssetId);
        editor.putInt(DISPLAY_PUSH_ASSET_ID_SPK, pushAssetId);
        editor.putString(DOMAIN_SPK, url);
        editor.putString(SECRET_CODE_SPK, secret);
        editor.putBoolean(SEND_SMS_SPK, mSmsCheckChecked);
        editor.putBoolean(DISPLAY_PUSH_SPK, mPushCheckChecked);
        // commit writes synchronously before SendFirebaseToken starts, so the newly saved values
        // are already stored when the task runs.
        editor.commit();
        new SendFirebaseToken(context).execute();
    }

    /**
     * Defaults to false when settings were never saved, so both features start switched off.
     */
    public boolean isSendingSMS(Context context) {
        return context.getSharedPreferences(
                SETTINGS_PREF_FILE, Context.MODE_PRIVATE).getBoolean(SEND_SMS_SPK, false);
    }

    public boolean isSendingPush(Context context) {
        return context.getSharedPreferences(
                SETTINGS_PREF_FILE, Context.MODE_PRIVATE).getBoolean(DISPLAY_PUSH_SPK, false);
    }

    /**
     * Both asset ids default to 0 when unset.
     */
    public int getSMSAssetId(Context context) {
        return context.getSharedPreferences(
                SETTINGS_PREF_FILE, Context.MODE_PRIVATE).getInt(SEND_SMS_ASSET_ID_SPK, 0);
    }

    public int getPushAssetId(Context context) {
        return context.getSharedPreferences(
                SETTINGS_PREF_FILE, Context.MODE_PRIVATE).getInt(DISPLAY_PUSH_ASSET_ID_SPK, 0);
    }

    /**
     * Returns null when no URL was saved; string concatenation, as in the schedule link, then
     * yields "null" as the prefix.
     */
    public String getAppURL(Context context) {
        return context.getSharedPreferences(
                SETTINGS_PREF_FILE, Context.MODE_PRIVATE).getString(DOMAIN_SPK, null);
    }

    public String getSecretCode(Context context) {
        return context.getSharedPreferences(
                SETTINGS_PREF_FILE, Context.MODE_PRIVATE).getString(SECRET_CODE_SPK, null);
    }

    public String getInstallationId(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                SETTINGS_PREF_FILE, Context.MODE_PRIVATE);
        // The id is generated once as a random UUID and stored, so later calls return the same
        // value until the app's data is cleared.
        String installationId = sharedPref.getString(INSTALLATION_ID,null);
        if (installationId == null) {
            installationId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(INSTALLATION_ID, installationId);
            editor.commit();
        }
        return installationId;
    }

    /**
     * Turns only the push switch off; the asset id and other settings stay, so a later
     * saveSettings can turn it back on.
     */
    public void stopSendingPush(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                SETTINGS_PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(DISPLAY_PUSH_SPK, false);
        editor.commit();
    }

    public void stopSendingSMS(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                SETTINGS_PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(SEND_SMS_SPK, false);
        editor.commit();
    }

    /**
     * Called on every token refresh, and overwrites the previous token.
     */
    public void saveSmsDataMessageToken(Context context, String token) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                SETTINGS_PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(SMS_DATA_MESSAGE_TOKEN, token);
        editor.commit();
    }

    public String getSmsDataMessageToken(Context context) {
        return context.getSharedPreferences(
                SETTINGS_PREF_FILE, Context.MODE_PRIVATE).getString(SMS_DATA_MESSAGE_TOKEN, null);
    }

}
