/*
 * Drives the fingerprint sensor under Robolectric with native graphics, so bitmaps hold real
 * pixels. Before each test a USB device with permission is put on the shadowed USB manager, and
 * the callbacks are registered on the sensor. A finger is a 64 x 64 grey-ramp PGM file whose path
 * is stored in the morpho.sensor.finger property. Results arrive through Callbacks: each helper
 * arms a new latch before starting the call and waits up to 10 s for it. The tests cover open,
 * capture output, identify, verify, template-file matching and device counting.
 */
package pelnoto.com.pelnoto_shared.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.ImageView;

import com.morpho.android.usb.USBManager;
import com.morpho.morphosmart.sdk.EnrollmentType;
import com.morpho.morphosmart.sdk.Template;
import com.morpho.morphosmart.sdk.TemplateType;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import pelnoto.com.pelnoto_shared.database.FPUser;
import pelnoto.com.pelnoto_shared.database.FingerPrintTemplate;
import pelnoto.com.pelnoto_shared.interfaces.FPSensorCallbacks;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FingerprintSensorTest {
    /**
     * Holds the finger images and template files; the folder is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One Callbacks object per test serves every capture, identify and verify in that test.
     */
    private final Callbacks callbacks = new Callbacks();
    private Activity activity;
    private UsbDevice device;
    private DBSensor sensor;

    /** The host's part: a sensor on the USB bus, permitted, and the app's callbacks. */
    @Before
    public void plugInSensor() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The device is made without its constructor, so its name and vendor id are set by
        // reflection.
        device = Shadow.newInstanceOf(UsbDevice.class);
        // This is the name that the open-by-name test passes.
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", 0x225D);
        // The second argument grants permission for the device.
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        sensor = DBSensor.newInstance();
        sensor.setCallbackObject(callbacks);
    }

    @Test
    public void openFindsAndOpensTheSensor() {
        // With a null name, open looks for the device itself and returns 0 when it opens it.
        assertEquals(0, MorphoTabletFPSensorDevice.open(activity, null));
    }

    /** A fresh start, no device selected and the USB manager not yet initialised: open by name. */
    @Test
    public void openByTheSensorsNameOnAFreshStart() {
        sensor.setSelectedDevice(null);
        // Clearing the static context puts the USB manager back in its uninitialised state.
        USBManager.context = null;
        assertEquals(0, MorphoTabletFPSensorDevice.open(activity, "/dev/bus/usb/001/002"));
    }

    /** Reaching the USB service fails with an exception that has no message: open reports 1000. */
    @Test
    public void openReportsAFailedSetup() {
        Context noUsb = new ContextWrapper(activity) {
            @Override
            public Object getSystemService(String name) {
                if (Context.USB_SERVICE.equals(name)) {
                    // A SecurityException with no message, thrown when the USB service is asked
                    // for.
                    throw new SecurityException();
                }
                return super.getSystemService(name);
            }
        };
        sensor.setSelectedDevice(null);
        // Setup fails on the USB service, and open reports 1000 rather than throwing.
        assertEquals(1000, MorphoTabletFPSensorDevice.open(noUsb, null));
    }

    @Test
    public void captureDeliversQualityTemplateAndCompositeBitmap() throws Exception {
        byte[] template = capture(false);
        assertEquals("100", callbacks.quality);
        assertEquals(144, template.length);
        assertEquals(64, callbacks.composite.getWidth());
        // The ramp runs across the columns, so column 31 holds 4 * 31 = 124 = 0x7C. This shows as
        // an opaque grey, 0xFF7C7C7C.
        assertEquals(0xFF000000 | 0x7C7C7C, callbacks.composite.getPixel(31, 5));
    }

    @Test
    public void identifyFindsTheEnrolledUserOnly() throws Exception {
        byte[] enrolled = capture(false);
        sensor.createDatabase(0);
        // The sensor base is emptied so that user 7 is the only one who can match.
        sensor.deleteAllUserFromSensorDB();
        FPUser user = new FPUser(7, "Ada", "Lovelace", new ArrayList<>(Arrays.asList(
                new FingerPrintTemplate(0, enrolled, 1), new FingerPrintTemplate(1, enrolled, 1))));
        user.setSensorID(7);
        sensor.addUser(user, true);

        identify();
        assertEquals(0, callbacks.identifyCode);
        assertEquals("7", callbacks.identifiedUserId);
        // A ramp down the rows is a different finger, so identify finds no one: code -8 and an
        // empty id.
        putFinger(true);
        identify();
        assertEquals(-8, callbacks.identifyCode);
        assertEquals("", callbacks.identifiedUserId);
    }

    @Test
    public void verifyTellsWhetherTheFingerMatched() throws Exception {
        byte[] template = capture(false);
        // verify's result comes through identifyUserId, with 0 for a match.
        verify(template);
        assertEquals(0, callbacks.identifyCode);
        putFinger(true);
        verify(template);
        assertEquals(-8, callbacks.identifyCode);
    }

    @Test
    public void verifyMatchComparesTemplateFiles() throws Exception {
        // The template files take the MORPHO_PK_COMP extension.
        String ext = TemplateType.MORPHO_PK_COMP.getExtension();
        String first = write("first" + ext, capture(false));
        String again = write("again" + ext, capture(false));
        String other = write("other" + ext, capture(true));
        // Two captures of the same ramp match with 0, while the row ramp gives -8.
        assertEquals(0, sensor.verifyMatch(first, again));
        assertEquals(-8, sensor.verifyMatch(first, other));
        // An empty file with a .txt extension gives -27.
        assertEquals(-27, sensor.verifyMatch(first, write("other.txt", new byte[0])));
    }

    @Test
    public void fpHelperCountsTheSensors() {
        FPHelper helper = new FPHelper(activity, sensor);
        MorphoTabletFPSensorDevice.open(activity, null);
        // With one device plugged in, countDevices and getNumUsbdevices both give 1.
        assertEquals(1, FPHelper.countDevices(activity));
        assertEquals(1, FPHelper.getNumUsbdevices(activity));
        shadowOf(activity.getSystemService(UsbManager.class)).removeUsbDevice(device);
        assertEquals(0, FPHelper.countDevices(activity));
        // With no device, getNumUsbdevices gives -1 while countDevices gives 0.
        assertEquals(-1, FPHelper.getNumUsbdevices(activity));
        // Naming device 0 fails once the bus is empty.
        assertNotEquals(0, helper.initUsbDevicesNameEnum(0));
    }

    /** Lays a 64 x 64 gray ramp on the sensor, across the columns or down the rows. */
    private void putFinger(boolean downRows) throws Exception {
        // The header "P5 64 64 255\n" is 13 bytes long; copyOf pads the array with zeros to fit 64
        // * 64 pixel bytes after it.
        byte[] pgm = Arrays.copyOf("P5 64 64 255\n".getBytes(), 13 + 64 * 64);
        for (int i = 0; i < 64 * 64; i++) {
            // Each pixel is 4 times its column, or 4 times its row, giving 0 to 252. For example,
            // i = 69 is row 1, column 5, so it gets 20 across the columns or 4 down the rows.
            pgm[13 + i] = (byte) (4 * (downRows ? i / 64 : i % 64));
        }
        // The property holds the path of the file that becomes the next finger.
        System.setProperty("morpho.sensor.finger", write("finger.pgm", pgm));
    }

    private byte[] capture(boolean downRows) throws Exception {
        putFinger(downRows);
        // A fresh latch for each call keeps a countdown left over from an earlier call from
        // passing for this one.
        callbacks.done = new CountDownLatch(1);
        sensor.startCapture(activity, 1, EnrollmentType.ONE_ACQUISITIONS);
        // The latch is released in setCompositeBitmap; if no composite arrives within 10 s, the
        // test fails.
        assertTrue(callbacks.done.await(10, TimeUnit.SECONDS));
        return callbacks.template.getData();
    }

    private void identify() throws Exception {
        callbacks.done = new CountDownLatch(1);
        // identify returns 0 when it starts; its outcome arrives later through identifyUserId.
        assertEquals(0, sensor.identify(activity, 5));
        assertTrue(callbacks.done.await(10, TimeUnit.SECONDS));
    }

    private void verify(byte[] template) throws Exception {
        callbacks.done = new CountDownLatch(1);
        sensor.verify(template);
        assertTrue(callbacks.done.await(10, TimeUnit.SECONDS));
    }

    private String write(String name, byte[] data) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), data);
        // The full path, as the finger property and verifyMatch need it.
        return file.getPath();
    }

    /**
     * Keeps the last value of each callback. setCompositeBitmap and identifyUserId release the
     * latch, and the fields are volatile so the test thread sees values stored by another thread.
     */
    static class Callbacks implements FPSensorCallbacks {
        /**
         * Each helper replaces this latch before starting its call.
         */
        volatile CountDownLatch done = new CountDownLatch(1);
        volatile String quality;
        volatile Template template;
        volatile Bitmap composite;
        volatile int identifyCode;
        volatile String identifiedUserId;

        @Override
        public void setCallbackActivity() {
        }

        @Override
        public void updateImageView(ImageView view, Bitmap bitmap, String message, int quality, boolean ready, int top) {
        }

        @Override
        public void setCompositeBitmap(Bitmap bitmap, int top) {
            composite = bitmap;
            done.countDown();
        }

        @Override
        public void setTemplate(Template template) {
            this.template = template;
        }

        @Override
        public void identifyUserId(int code, String userId, int score) {
            identifyCode = code;
            identifiedUserId = userId;
            done.countDown();
        }

        @Override
        public void setFingerTemplateQualityScore(String score) {
            quality = score;
        }
    }
}
