/*
 * Checks that the file log keeps only its recent lines and reads them newest first, and that error
 * lines are sent to the server once. A send that fails is logged once and not sent again.
 */
package ro.eltenor.adminsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adminserver.AdminServer;
import ro.eltenor.adminsms.util.FileLog;

@RunWith(RobolectricTestRunner.class)
public class FileLogTest {

    @Test
    public void linesAreTrimmedPastTwoHundredAndReadNewestFirst() throws Exception {
        // Background tasks that earlier tests queued finish first, so only these lines are written.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }
        }.execute().get();
        // The file is deleted first, so that only the 250 lines below are counted.
        File file = new File("sdcard/eltenor-admin-sms.file");
        file.delete();
        for (int i = 1; i <= 250; i++) {
            FileLog.addLogMessage(String.format("linia %03d", i), null, Host.app());
        }
        List<String> lines = Files.readAllLines(file.toPath());
        // Writing 250 lines leaves fewer than 200, and "linia 101" is gone, so the oldest lines
        // were dropped.
        assertTrue(lines.size() < 200);
        assertFalse(lines.toString().contains("linia 101"));
        String[] newestFirst = FileLog.getLogMessages().split("\n");
        // A null level is written as "I": every line ends with ": I " and its text.
        assertTrue(newestFirst[0].endsWith(": I linia 250"));
        assertTrue(newestFirst[1].endsWith(": I linia 249"));
    }

    @Test
    public void errorLinesAreReportedOnceToTheServer() throws Exception {
        AdminServer server = Host.server();
        Host.saveSettings(server, false, false);
        FileLog.addLogMessage("eroare de test", "E", Host.app());
        FileLog.addLogMessage("doar informatie", "I", Host.app());
        Host.waitFor(() -> server.errorReports().contains("eroare de test"));
        // Only the "E" line reaches the server; the "I" line is not reported.
        assertEquals(1, server.errorReports().size());

        server.stop();
        String failed = "Exceptie la trimiterea erorii catre server: Failed to connect to " + server.url().substring("http://".length()).replace("127.0.0.1", "/127.0.0.1");
        FileLog.addLogMessage("a doua eroare", "E", Host.app());
        Host.waitFor(() -> FileLog.getLogMessages().contains(failed));
        Thread.sleep(300);
        // Splitting with limit -1 gives one more piece than there are matches. Exactly one match
        // means the logged failure was not itself reported and failed again.
        assertEquals(1, FileLog.getLogMessages().split(failed, -1).length - 1);
    }
}
