// Stand-in for the MorphoSmart sensor itself (a device): the one sensor that every MorphoDevice and
// MorphoDatabase handle shares, with its user database in memory. What lies on it is the gray
// image (binary PGM, "P5") at the path that the setting (system property) morpho.sensor.finger
// names; no such file means no finger. The sensors are the permitted USB devices of its vendors.
package com.morpho.morphosmart.sdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.morpho.android.usb.USBManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

final class Sensor {
    static final String FINGER_SETTING = "morpho.sensor.finger";
    private static final int[] VENDOR_IDS = {0x079B, 0x225D};
    /** A template is the mean gray of each cell of a GRID x GRID split of the image. */
    private static final int GRID = 12;
    static final int DEFAULT_FAR = 5;

    static boolean open;
    static boolean baseExists;
    static int maxRecord;
    static int maxNbFinger;
    /** Fields 1.. of the base; field 0 is the user ID. */
    static final List<MorphoField> fields = new ArrayList<>();
    static final Map<String, MorphoUser> records = new LinkedHashMap<>();

    private static boolean acquiring;
    private static boolean cancelled;

    private Sensor() {
    }

    /** The names of the sensors plugged in and permitted; null before USBManager.initialize. */
    static List<String> usbSensors() {
        if (USBManager.context == null) {
            return null;
        }
        UsbManager manager = (UsbManager) USBManager.context.getSystemService(Context.USB_SERVICE);
        List<String> names = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int vendorId : VENDOR_IDS) {
                if (device.getVendorId() == vendorId && manager.hasPermission(device)) {
                    names.add(device.getDeviceName());
                }
            }
        }
        return names;
    }

    /**
     * Waits up to timeout seconds (0: no limit) for a finger, telling the observer what a device
     * tells it under callbackMask, and puts its image in finger[0]. Returns 0, or the device's code.
     */
    static int acquire(int timeout, int callbackMask, Observer observer, MorphoImage[] finger) {
        if (!open) {
            return ErrorCodes.MORPHOERR_NOT_BOUND;
        }
        synchronized (Sensor.class) {
            acquiring = true;
            cancelled = false;
        }
        try {
            report(observer, callbackMask, CallbackMask.MORPHO_CALLBACK_COMMAND_CMD, 1, 0);
            long end = System.currentTimeMillis() + timeout * 1000L;
            MorphoImage image;
            while ((image = fingerOnSensor()) == null) {
                if (cancelled) {
                    return ErrorCodes.MORPHOERR_CMD_ABORTED;
                }
                if (timeout > 0 && System.currentTimeMillis() > end) {
                    return ErrorCodes.MORPHOERR_TIMEOUT;
                }
                Thread.sleep(100);
            }
            report(observer, callbackMask, CallbackMask.MORPHO_CALLBACK_IMAGE_CMD, 2, image.toLive());
            report(observer, callbackMask, CallbackMask.MORPHO_CALLBACK_CODEQUALITY, 3, quality(image));
            report(observer, callbackMask, CallbackMask.MORPHO_CALLBACK_COMMAND_CMD, 1, 8);
            finger[0] = image;
            return ErrorCodes.MORPHO_OK;
        } catch (InterruptedException e) {
            return ErrorCodes.MORPHOERR_CMD_ABORTED;
        } finally {
            acquiring = false;
        }
    }

    static synchronized void cancel() {
        cancelled = acquiring;
    }

    private static void report(Observer observer, int callbackMask, CallbackMask kind, int type, Object message) {
        if (observer != null && (callbackMask & kind.getValue()) != 0) {
            observer.update(null, new CallbackMessage(type, message));
        }
    }

    private static MorphoImage fingerOnSensor() {
        String path = System.getProperty(FINGER_SETTING);
        if (path == null) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            String magic = token(in);
            int nbColumn = Integer.parseInt(token(in));
            int nbRow = Integer.parseInt(token(in));
            token(in);
            byte[] pixels = new byte[nbRow * nbColumn];
            in.readFully(pixels);
            return "P5".equals(magic) ? new MorphoImage(nbRow, nbColumn, pixels) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** A header token of a PGM file, and the one white space after it. */
    private static String token(InputStream in) throws IOException {
        StringBuilder token = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && !(Character.isWhitespace(c) && token.length() > 0)) {
            if (!Character.isWhitespace(c)) {
                token.append((char) c);
            }
        }
        return token.toString();
    }

    /** 0 to 100: the standard deviation of the gray levels, 64 and over giving 100. */
    private static int quality(MorphoImage image) {
        double sum = 0;
        double squares = 0;
        for (byte pixel : image.getImage()) {
            sum += pixel & 0xFF;
            squares += (pixel & 0xFF) * (pixel & 0xFF);
        }
        int n = Math.max(1, image.getImage().length);
        double deviation = Math.sqrt(Math.max(0, squares / n - (sum / n) * (sum / n)));
        return (int) Math.min(100, deviation * 100 / 64);
    }

    static Template templateOf(MorphoImage image, TemplateType type) {
        int nbRow = image.getMorphoImageHeader().getNbRow();
        int nbColumn = image.getMorphoImageHeader().getNbColumn();
        long[] sums = new long[GRID * GRID];
        int[] counts = new int[GRID * GRID];
        for (int row = 0; row < nbRow; row++) {
            for (int column = 0; column < nbColumn; column++) {
                int cell = (row * GRID / nbRow) * GRID + column * GRID / nbColumn;
                sums[cell] += image.getImage()[row * nbColumn + column] & 0xFF;
                counts[cell]++;
            }
        }
        byte[] data = new byte[GRID * GRID];
        for (int cell = 0; cell < data.length; cell++) {
            data[cell] = (byte) (sums[cell] / Math.max(1, counts[cell]));
        }
        Template template = new Template();
        template.setData(data);
        template.setTemplateType(type);
        template.setTemplateQuality(quality(image));
        return template;
    }

    static boolean isTemplate(byte[] data) {
        return data != null && data.length == GRID * GRID;
    }

    /** The correlation of two templates' cells as 0 to 10000; 0 for what is no template. */
    static int score(byte[] a, byte[] b) {
        if (!isTemplate(a) || !isTemplate(b)) {
            return 0;
        }
        double meanA = 0;
        double meanB = 0;
        for (int i = 0; i < a.length; i++) {
            meanA += (a[i] & 0xFF) / (double) a.length;
            meanB += (b[i] & 0xFF) / (double) b.length;
        }
        double ab = 0;
        double aa = 0;
        double bb = 0;
        for (int i = 0; i < a.length; i++) {
            ab += ((a[i] & 0xFF) - meanA) * ((b[i] & 0xFF) - meanB);
            aa += ((a[i] & 0xFF) - meanA) * ((a[i] & 0xFF) - meanA);
            bb += ((b[i] & 0xFF) - meanB) * ((b[i] & 0xFF) - meanB);
        }
        return aa == 0 || bb == 0 ? 0 : (int) Math.max(0, Math.round(10000 * ab / Math.sqrt(aa * bb)));
    }

    static int bestScore(List<byte[]> these, List<byte[]> those) {
        int best = 0;
        for (byte[] a : these) {
            for (byte[] b : those) {
                best = Math.max(best, score(a, b));
            }
        }
        return best;
    }

    /** A higher far (false acceptance level, 0 to 10) asks for a closer match. */
    static boolean hit(int score, int far) {
        return score >= 5000 + far * 500;
    }

    static List<byte[]> one(byte[] data) {
        return Collections.singletonList(data);
    }
}
