/*
 * Checks that appendLog, once the log writer and App Center are set up, appends the message to the
 * current day's log file under the app's external files directory. The line ends with " - sensor
 * opened" followed by a blank CRLF line.
 */
package pelnoto.com.pelnoto_shared.log;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.microsoft.appcenter.AppCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilsLogWriterTest {
    @Test
    public void appendLogWritesTheDaysLogFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // App Center sends its events to this machine, to a port where nothing listens.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AppCenter.setLogUrl("http://127.0.0.1:" + free.getLocalPort());
        }
        new UtilsLogWriter(app);
        UtilsLogWriter.InitaliseAppCenterSDK(app);
        UtilsLogWriter.appendLog("sensor opened");

        // The date uses the same yyyy-MM-dd pattern that makes up the log file's name.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        File log = new File(app.getExternalFilesDir("Pelnoto/Log"), "Log_PelnotoHelper_" + day + ".txt");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The file's text is the failure message, so a mismatch shows what was written.
        assertTrue(text, text.endsWith(" - sensor opened\r\n\r\n"));
    }
}
