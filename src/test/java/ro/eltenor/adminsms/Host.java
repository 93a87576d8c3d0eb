package ro.eltenor.adminsms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.os.Looper;
import android.telephony.SmsManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSmsManager;

import adminserver.AdminServer;
import ro.eltenor.adminsms.service.SettingsService;

/**
 * Test helper: the admin server stand-in, saved settings, waiting for the app's background work, and
 * the two device parts that Robolectric lacks (robolectric.properties applies them to every test).
 */
public class Host {

    public static final String SECRET = "1A2B3C4D";
    private static final String[] ICONS = {"new-schedule", "schedule-moved", "schedule-canceled", "warning"};

    /** Asset 7: two SMS (the second one multipart) and seven pushes; asset 8 has nothing. */
    public static AdminServer server() throws IOException {
        StringBuilder pushes = new StringBuilder();
        for (int i = 1; i <= 7; i++) {
            pushes.append(i > 1 ? "," : "").append("{\"id\":").append(i).append(",\"messageTitle\":\"Titlu ").append(i)
                    .append("\",\"messageText\":\"Text ").append(i).append("\",\"messageIcon\":\"").append(ICONS[i % 4])
                    .append("\",\"scheduleId\":").append(40 + i).append(",\"assetId\":7,\"clientNumber\":\"070000000").append(i)
                    .append("\",\"audit\":{\"createdOn\":").append(1765000000000L + i * 60000L).append("}}");
        }
        return new AdminServer(SECRET, "{\"assets\":[7,8],\"sms\":[{\"id\":15,\"number\":\"0711111111\",\"message\":\"Programare maine\",\"smsAssetId\":7},"
                + "{\"id\":16,\"number\":\"0722222222\",\"message\":\"" + new String(new char[200]).replace('\0', 'x') + "\",\"smsAssetId\":7}],"
                + "\"pushes\":[" + pushes + "]}");
    }

    /** Robolectric's SmsManager has no SMS service to divide text with: parts of 160 GSM characters, 153 when there are more. */
    @Implements(SmsManager.class)
    public static class Modem extends ShadowSmsManager {
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            ArrayList<String> parts = new ArrayList<>();
            int size = text.length() <= 160 ? 160 : 153;
            for (int i = 0; i < text.length(); i += size) {
                parts.add(text.substring(i, Math.min(text.length(), i + size)));
            }
            return parts;
        }
    }

    /** Robolectric's DownloadManager keeps no media type; a finished apk download has this one. */
    @Implements(DownloadManager.class)
    public static class DownloadedApk extends ShadowDownloadManager {
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            return "application/vnd.android.package-archive";
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void saveSettings(AdminServer server, boolean sms, boolean push) {
        SettingsService.getInstance().saveSettings(app(), server.url(), SECRET, sms, push, 7, 7);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
