/*
 * Sends log messages to logcat, to a per-day text file under the app's external files directory,
 * and to App Center analytics and crash reporting. All state is static: the constructor only
 * stores the Context that file writes need, so an instance must be built before appendLog can
 * write anything.
 */
package pelnoto.com.pelnoto_shared.log;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UtilsLogWriter {
    private final static String TAG = LogWriter.class.getName();
    private static int noOfInstances = 0;
    private static String LogsPath = "Pelnoto/Log";
    private static File logFile;
    private static Context mContext;

    public UtilsLogWriter(Context context) {
        mContext = context;
    }

    /**
     * Sends the message three ways: to logcat with a prefix, to the day's file followed by a blank
     * line, and as an Analytics event whose single property, Message, holds the text.
     */
    public static void appendLog(String text) {
        Log.i(TAG, "AcmeShared- " + text);
        appendLog(text, true);
        Map<String, String> data = new HashMap<>();
        data.put("Message", text);
        LogEvent("AcmeShared Logging", data);
    }

    public static void LogEvent(String eventName, Map<String, String> data) {
        Analytics.trackEvent(eventName, data);
    }

    public static void LogCrash(Exception exception, Map<String, String> data) {
        Crashes.trackError(exception, data, null);
    }

    /**
     * Starts App Center with Analytics and Crashes only while it is unconfigured, so repeated
     * calls in one process start it once.
     */
    public static void InitaliseAppCenterSDK(Application application) {

        if (!AppCenter.isConfigured()) {
            AppCenter.start(application, "<APP_CENTER_APP_SECRET>", Analytics.class, Crashes.class);
        }
    }

    /**
     * Errors never reach the caller: a missing Context or a null external files directory throws
     * inside the outer try and is only printed.
     */
    public static void appendLog(String text, boolean newLine) {
        try {
            Calendar c = Calendar.getInstance();
            // The name is built from the current yyyy-MM-dd date, so each calendar day starts a
            // new file.
            final String logFileName = "Log_" + "PelnotoHelper" + "_" + new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(c.getTime()) + ".txt";
            final String logPath = mContext.getExternalFilesDir(LogsPath).toString();

            logFile = new File(logPath, logFileName);

            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to create log file");
                    e.printStackTrace();
                }
            }

            String logTime = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.ENGLISH).format(c.getTime());

            //BufferedWriter for performance, true to set append to file flag
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {

                buf.append(logTime + " - " + text);
                // With newLine true an entry ends in two CRLFs, leaving a blank line between
                // entries; with false it ends in one.
                if (newLine)
                    buf.append("\r\n");
                buf.append("\r\n");

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
