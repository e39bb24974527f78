/*
 * Appends timestamped lines to a text file under the app's external files directory, named after
 * the day the writer was built. The constructor picks the file, creates it if needed and stores it
 * in a static field. appendToLog then opens that file in append mode for each message. The first
 * append in the process also writes a dashed separator so that separate runs are easy to tell
 * apart.
 */
package pelnoto.com.pelnoto_shared.log;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

class LogWriter {
    private final static String TAG = LogWriter.class.getName();
    private static File logFile;
    private static int noOfAppends = 0;

    private LogWriter(Context context) {

        Calendar calendar = Calendar.getInstance(); // creates calendar
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        String filedate = dateFormat.format(calendar.getTime());

        // The date is fixed here, so a writer kept past midnight goes on writing to the earlier
        // day's file.
        String fileName = context.getExternalFilesDir(null) + "/log-" + filedate + ".txt";
        logFile = new File(fileName);

        // A failure to create the file is logged and swallowed, so construction never fails on
        // I/O.
        try {
            // This will create a new empty file if it doesnt exist
            if (!logFile.exists())
                logFile.createNewFile();

        } catch (IOException e) {
            Log.e(TAG, "Failed to create log file");
            e.printStackTrace();
        }

    }

    public synchronized boolean appendToLog(String msg)

    {
        try {
            Calendar calendar = Calendar.getInstance(); // creates a new calendar instance
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH.mm.ss", Locale.US);
            String strDate = dateFormat.format(calendar.getTime());

            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));  // Append to the file
            // noOfAppends is static and counts every call that opened the file, so the separator
            // below appears once per process, not once per writer.
            noOfAppends++;

            if (noOfAppends == 1)
                // Gap for easier tracking
            {
                buf.newLine();
                buf.append("---------------------------------------");
                buf.newLine();
                buf.newLine();
            }

            buf.append(strDate).append(": ").append(msg);//appends the string to the .txt file
            buf.newLine();


            // Closing flushes the buffered text; a new writer is opened and closed for every
            // message.
            buf.close();

            return true;

        } catch (IOException e) {
            Log.e(TAG, "Failed to write log to file");
            e.printStackTrace();
            return false;
        }

    }


}
