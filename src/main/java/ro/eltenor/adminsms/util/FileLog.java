/*
 * Appends timestamped entries to one log file, keeps the file bounded, and reads back the most
 * recent entries. Both public methods are synchronized on the class, so writing, trimming and
 * reading never interleave. The shared date formatter is therefore used by one thread at a time.
 * Error-type entries, and failures to create or write the log, are also passed to SendErrorTask.
 */
package ro.eltenor.adminsms.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ro.eltenor.adminsms.task.SendErrorTask;

public class FileLog {
    private final static String FILENAME = "sdcard/eltenor-admin-sms.file";
    /**
     * Used only inside the synchronized addLogMessage, so this formatter is never called from two
     * threads at once.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

    public static synchronized void addLogMessage(String text, String type, Context context) {

        File myfile = new File(FILENAME);
        if (!myfile.exists()) {
            try {
                myfile.createNewFile();
            } catch (IOException e) {
                new SendErrorTask(context).execute("IOException la crearea logului: " + e.getMessage());
                e.printStackTrace();
            }
        }

        //use buffered writer to append text into file
        try {

            // A null type is stored as I, so every line reads as timestamp, colon, a type token,
            // then the text.
            if (type == null) type = "I";

            // The true flag opens the file in append mode, so earlier entries are kept.
            BufferedWriter buf = new BufferedWriter(new FileWriter(myfile, true));

            buf.append(sdf.format(new Date()) + ": " + type + " " + text + "\n");
            buf.close();

            // Trimming runs after close, so the line count includes the entry just written.
            checkLogFileForReInitialization(myfile);

            // Only E entries are forwarded, and only after the write succeeded. A failed write
            // goes to the catch instead.
            if (type.equals("E"))
                new SendErrorTask(context).execute(text);

        } catch (IOException e) {
            new SendErrorTask(context).execute("IOException la scrierea logului: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private static void checkLogFileForReInitialization(File myfile) throws IOException {
        //peste 200 de randuri, file-ul se reduce la ultimele 100
        BufferedReader brTest = new BufferedReader(new FileReader(myfile));
        int lines = 0;

        while (brTest.readLine() != null) {
            lines++;
        }
        brTest.close();

        //sterge file-ul si il re-creaza
        if (lines > 200) {

            BufferedReader br = new BufferedReader(new FileReader(myfile));
            int startLine = lines - 100;

            int currentLine = 0;

            String[] lastLines = new String[100];

            String sLine;
            //keep only last 100 lines in this log file
            while ((sLine = br.readLine()) != null) {

                if (currentLine >= startLine) {
                    lastLines[currentLine - startLine] = sLine;
                }
                currentLine++;
            }
            br.close();

            // The file is deleted and recreated rather than truncated. The writer then restores
            // the kept lines in their original order.
            myfile.delete();

            myfile = new File(FILENAME);
            myfile.createNewFile();

            //use buffered writer to append text into file
            BufferedWriter buf = new BufferedWriter(new FileWriter(myfile, true));


            for (int i = 0; i < lastLines.length; i++) {
                buf.append(lastLines[i] + "\n");
            }
            buf.close();
        }
    }

    /**
     * Returns up to the 100 most recent lines, newest first, one per line. A read error returns
     * the exception message, and a missing file returns a fixed notice.
     */
    public static synchronized String getLogMessages() {
        File myfile = new File(FILENAME);

        StringBuffer str = new StringBuffer();

        if (myfile.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(myfile));
                List<String> lines = new ArrayList<>();


                String sLine;
                while ((sLine = br.readLine()) != null) {
                    lines.add(sLine);
                }

                br.close();

                // The lower bound is max(0, size - 100). With 150 lines, i runs from 149 down to
                // 50, exactly 100 lines; with 30 lines, it runs from 29 down to 0.
                for (int i = lines.size() - 1; i >= (lines.size() - 100 < 0 ? 0 : lines.size() - 100); i--) {
                    str.append(lines.get(i)).append("\n");
                }

                return str.toString();
            } catch (IOException ex) {
                ex.printStackTrace();

                str.append(ex.getMessage());
                return str.toString();
            }
        }

        return "Log file " + FILENAME + " dooesn't exists or is not readable";
    }
}
