/*
 * Wraps a fingerprint sensor's USB device enumeration and a USB port power cycle. The constructor
 * stores the sensor and context in static fields, and countDevices and initUsbDevicesNameEnum read
 * that shared sensor, so an FPHelper must be constructed before either runs or they throw
 * NullPointerException. getNumUsbdevices builds its own MorphoDevice instead and needs no prior
 * construction. resetUSB finds a port-switch method by reflection and turns the port off, then
 * back on after a pause.
 */
package pelnoto.com.pelnoto_shared.sensor;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.morpho.morphosmart.sdk.CustomInteger;
import com.morpho.morphosmart.sdk.MorphoDevice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FPHelper {

    /**
     * Static, so each new FPHelper replaces the sensor and context seen by every instance and
     * static method.
     */
    public static DBSensor sensor;
    public static  Context context;
    public FPHelper(Context context,DBSensor sensor) {
        FPHelper.sensor=sensor;
        FPHelper.context=context;
    }

    /**
     * A non-static inner class, so creating one needs an enclosing FPHelper instance.
     */
    public class SupportedDeviceType
    {

        public Integer vendorId;
        public Integer productId;
        public String deviceName;

        public SupportedDeviceType(Integer vendorId, Integer productId, String deviceName)
        {
            this.vendorId=vendorId;
            this.productId=productId;
            this.deviceName=deviceName;
        }

        public Integer getVendorId() {
            return vendorId;
        }

        public void setVendorId(Integer vendorId) {
            this.vendorId = vendorId;
        }

        public Integer getProductId() {
            return productId;
        }

        public void setProductId(Integer productId) {
            this.productId = productId;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }
    }


    // Looks up the vendor-specific UsbManager.setUsbportSwitch(int, int) via reflection
    public static Method createMorphoTabletUsbMethods(UsbManager manager) {

        Class managerClass = manager.getClass();
        Class[] params = new Class[2];
        params[0] = int.class;
        params[1] = int.class;

        try {
            // getMethod matches only public methods, inherited ones included; on any failure the
            // trace is printed and null is returned.
            return managerClass.getMethod("setUsbportSwitch", params);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void resetUSB(Context context) throws InvocationTargetException, IllegalAccessException, InterruptedException {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Log.d("reset", "2");
        Method resetMethod = createMorphoTabletUsbMethods(usbManager);
        Log.d("reset", "3");
        // On devices without the switch method nothing is toggled and the call only logs.
        if (resetMethod != null) {
            //set usb port off
            resetMethod.invoke(usbManager, 2, 0);
            Log.d("reset", "4");
            // Holds the port off for 5 seconds and blocks the calling thread meanwhile.
            Thread.sleep(5000);
            Log.d("reset", "5");
            //set usb port on
            resetMethod.invoke(usbManager, 2, 1);

        }
        Log.d("reset", "6");
    }

    /**
     * Tries up to 10 times, 500 ms apart, so it can wait about 5 seconds in all. deviceCount is
     * not read.
     */
    public int initUsbDevicesNameEnum(Integer deviceCount)
    {
        int retour = 0;

        MorphoDevice morphoDevice = sensor.getMorphoDevice();
        CustomInteger  customInteger = new CustomInteger();
        for (int i = 0; i < 10; i++) {
            retour = morphoDevice.initUsbDevicesNameEnum(customInteger);
            Integer numDevice = new Integer(customInteger.getValueOf());

            // Both conditions are required: a zero return code with a count of 0 is still treated
            // as failure and retried.
            if( retour == 0 && numDevice > 0) {
                return retour;
            }else{
                // No device found: 100, as MorphoTabletFPSensorDevice's enumeration gives.
                retour = 100;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return retour;
    }

    public static int countDevices(Context context)
    {
        CustomInteger  customInteger = new CustomInteger();
        int retour = 0;
        // A single attempt with no retry; a zero return code can still yield 0 devices, while any
        // nonzero code gives -1. The context argument is not read.
        retour = sensor.getMorphoDevice().initUsbDevicesNameEnum(customInteger);
        // get the number of usb devices
        if(retour == 0){
            return customInteger.getValueOf();
        }else
        {
            return -1;
        }
    }


    public static int getNumUsbdevices(Context context) {

        CustomInteger customInteger = new CustomInteger();
        int retour = 0;
        // Uses a fresh device object rather than the shared sensor, so it works before any
        // FPHelper exists.
        MorphoDevice mDevice = new MorphoDevice();


        // Runs 5 × 5 = 25 attempts back to back with no delay, returning the count from the first
        // attempt that gets code 0 and at least one device.
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                retour = mDevice.initUsbDevicesNameEnum(customInteger);
                Integer numDevice = new Integer(customInteger.getValueOf());

                if( retour == 0 && numDevice > 0) {
                    return numDevice;
                }
            }
        }
        return  -1;
    }

}
