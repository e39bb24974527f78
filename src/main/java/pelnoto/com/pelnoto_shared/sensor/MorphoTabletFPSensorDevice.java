/*
 * Drives a USB fingerprint sensor through the MorphoSmart SDK: it finds and opens the device,
 * captures fingers, verifies templates and identifies users against the sensor database. One
 * static MorphoDevice and a static selected device name are shared by every instance, so opening,
 * closing or rebooting through one instance affects all of them. Capture, verify and identify each
 * run on their own worker thread and pass this object to the SDK as an Observer. update() turns
 * the SDK's prompt, live-image and quality messages into calls on the registered
 * FPSensorCallbacks. The last grey image and the capture's TemplateList are kept in fields, which
 * later calls and the template getters read.
 */
package pelnoto.com.pelnoto_shared.sensor;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.ImageView;

import com.morpho.android.usb.USBManager;
import com.morpho.morphosmart.sdk.CallbackMask;
import com.morpho.morphosmart.sdk.CallbackMessage;
import com.morpho.morphosmart.sdk.Coder;
import com.morpho.morphosmart.sdk.CompressionAlgorithm;
import com.morpho.morphosmart.sdk.CustomInteger;
import com.morpho.morphosmart.sdk.DetectionMode;
import com.morpho.morphosmart.sdk.EnrollmentType;
import com.morpho.morphosmart.sdk.ErrorCodes;
import com.morpho.morphosmart.sdk.ITemplateType;
import com.morpho.morphosmart.sdk.LatentDetection;
import com.morpho.morphosmart.sdk.MatchingStrategy;
import com.morpho.morphosmart.sdk.MorphoDevice;
import com.morpho.morphosmart.sdk.MorphoImage;
import com.morpho.morphosmart.sdk.MorphoSmartException;
import com.morpho.morphosmart.sdk.MorphoUser;
import com.morpho.morphosmart.sdk.ResultMatching;
import com.morpho.morphosmart.sdk.Template;
import com.morpho.morphosmart.sdk.TemplateFVP;
import com.morpho.morphosmart.sdk.TemplateFVPType;
import com.morpho.morphosmart.sdk.TemplateList;
import com.morpho.morphosmart.sdk.TemplateType;

import pelnoto.com.pelnoto_shared.exceptions.CancelLiveAcquisitionException;
import pelnoto.com.pelnoto_shared.exceptions.SensorCloseException;
import pelnoto.com.pelnoto_shared.exceptions.SensorNotOpenException;
import pelnoto.com.pelnoto_shared.info.MorphoFingerprintInfo;
import pelnoto.com.pelnoto_shared.info.ProcessInfo;
import pelnoto.com.pelnoto_shared.interfaces.FPSensorCallbacks;
import pelnoto.com.pelnoto_shared.tools.MorphoTools;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * Call setCallbackObject before any capture, verify or identify, because several paths call the
 * callback object without a null check; call setViewToUpdate as well if live frames should be
 * shown.
 */
public class MorphoTabletFPSensorDevice implements Observer
{

    /**
     * Shared by all instances and by the static open and enumeration helpers; it is closed by
     * closeDevice, forceCloseDevice and the finalizer of any instance.
     */
    static final MorphoDevice morphoDevice = new MorphoDevice();
    /**
     * Overwritten by every enumeration attempt in initUsbDevicesNameEnum, so it holds the count
     * from the most recent attempt.
     */
    static Integer nbUsbDevice;
    private static final String TAG = MorphoTabletFPSensorDevice.class.getSimpleName();


    /**
     * Static, so a device chosen through one instance or through open(Context, String) is the one
     * every later open uses.
     */
    private static String selectedDevice = null;
    /**
     * Timeout handed to rebootSoft; capture, verify and identify use the instance field timeout
     * instead.
     */
    final private static int sensorTimeout = 30;
    /**
     * Increments after each soft reboot request, whether the reboot succeeded or not.
     */
    private static int countSoftReboot = 0;


    private int acquisitionThreshold;
    private int advancedSecurityLevelsRequired;
    private TemplateFVPType templateFVPType;
    private int maxSizeTemplate;

    private EnrollmentType enrollType;
    private LatentDetection latentDetection;
    /**
     * Public and mutable; tryToSetDefaultDevice passes its current value to USBManager.initialize,
     * so setUSBAction must come before the first open to take effect.
     */
    public static String USB_ACTION = "pelnoto.com.pelnoto_shared.USB_ACTION";

    private final MatchingStrategy matchingStrategy;

    private final int timeout;
    private final TemplateType templateType;
    private final Coder coderChoice;
    private final int detectModeChoice;


    /**
     * Callback mask for database identification: command and image messages only.
     */
    private final int identifyCallBack;
    private ImageView imgView;


    /**
     * Callback mask for capture and verify: image, command, code-quality and detect-quality flags,
     * combined with XOR.
     */
    private final int callbackCmd;

    private Bitmap bm;

    private byte[] rawImage;
    /**
     * Header-free grey pixels, one byte per pixel, with their size in the two fields below;
     * update() refreshes them from each live frame and startCapture from each final image, and
     * updateViewAfterCapture renders them.
     */
    private byte[] lastImage;
    private int lastImageWidth;
    private int lastImageHeight;

    /**
     * Latest quality value from a type 3 callback message; it is passed along with the final
     * composite bitmap.
     */
    private int quality;
    private byte[] templateBuffer;
    private TemplateList templateList;

    private FPSensorCallbacks callbackObject;
    /**
     * Latest prompt text from a command message; it is resent with each live frame so the prompt
     * stays on screen.
     */
    private String callbackMsg;

    /**
     * Bytes that come before the pixel data in a raw live-image buffer from the SDK; update()
     * skips them when keeping lastImage.
     */
    private int RAW_HEADER_SIZE;

    /**
     * Records whether the last setSelectedDevice call changed the shared selection.
     */
    private boolean deviceChanged;


    /**
     * Package-private; only sets defaults, and opens nothing, so open must still run before any
     * sensor command.
     */
    MorphoTabletFPSensorDevice(){
        identifyCallBack = CallbackMask.MORPHO_CALLBACK_COMMAND_CMD.getValue() | CallbackMask.MORPHO_CALLBACK_IMAGE_CMD.getValue();
        matchingStrategy = MatchingStrategy.MORPHO_STANDARD_MATCHING_STRATEGY;

        // Values of the constant parameter
        timeout = 30;
        // Final, so the ISO FMR check in startCapture depends only on the capture return code.
        templateType = TemplateType.MORPHO_PK_ISO_FMR;
        coderChoice = Coder.MORPHO_DEFAULT_CODER;

        // Enroll detection and force-finger-on-top flags OR-ed into one value for capture, verify
        // and identify.
        detectModeChoice = DetectionMode.MORPHO_ENROLL_DETECT_MODE.getValue() | DetectionMode.MORPHO_FORCE_FINGER_ON_TOP_DETECT_MODE.getValue();

        // Allows to setup the callback mask before calling capture method
        callbackCmd = CallbackMask.MORPHO_CALLBACK_IMAGE_CMD.getValue() ^ CallbackMask.MORPHO_CALLBACK_COMMAND_CMD.getValue() ^ CallbackMask.MORPHO_CALLBACK_CODEQUALITY.getValue() ^
                CallbackMask.MORPHO_CALLBACK_DETECTQUALITY.getValue();

        bm = null;
        lastImage = null;
        lastImageWidth = 0;
        lastImageHeight = 0;

        templateBuffer = null;
        templateList = null;
        callbackObject = null;

        // Values of the parameters
        acquisitionThreshold = 0;
        advancedSecurityLevelsRequired = 0;
        templateFVPType = TemplateFVPType.MORPHO_NO_PK_FVP;

        maxSizeTemplate = 512;

        enrollType = EnrollmentType.ONE_ACQUISITIONS;
        latentDetection = LatentDetection.LATENT_DETECT_ENABLE;

        callbackMsg = "";

        RAW_HEADER_SIZE = 12;

        deviceChanged = false;
    }

    /**
     * Returns false while every attached supported device still lacks USB permission, even though
     * countDevices has just asked for it.
     */
    public static boolean isSensorPresent(Activity activity)
    {
        return countDevices(activity) != 0;
    }

    /**
     * Counts supported devices that already have permission. Each supported device without
     * permission triggers an asynchronous permission request and is not counted, so a later call
     * can return a higher count once the user grants access.
     */
    private static int countDevices(Activity activity)
    {
        int cnt = 0;
        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator<UsbDevice> itr = deviceList.values().iterator();
        while (itr.hasNext())
        {
            UsbDevice usbdev = itr.next();
            if (MorphoTools.isSupported(usbdev.getVendorId(), usbdev.getProductId()))
            {
                // Permission must be granted before the SDK can open the device, so unpermitted
                // devices are left out of the count.
                if (manager.hasPermission(usbdev))
                {
                    cnt++;
                }
                else
                {
                    // The broadcast action is fixed here and differs from USB_ACTION, so a
                    // receiver for the permission result must listen for this string.
                    PendingIntent permissionIntent =
                            PendingIntent.getBroadcast(activity, 0,
                                    new Intent("pelnoto.com.pelnoto_shared.sensor.USB_PERMISSION"), 0);
                    manager.requestPermission(usbdev, permissionIntent);
                }
            }
        }
        return cnt;
    }

    /**
     * A null argument clears the shared selection; deviceChanged is true only when the stored name
     * actually changes, e.g. null to "A" or "A" to "B", and false for "A" to "A" or null to null.
     */
    public void setSelectedDevice(String device)
    {
        if (device == null)
        {
            if (selectedDevice != null)
            {
                selectedDevice = null;
                deviceChanged = true;
            }
            else
            {
                deviceChanged = false;
            }
        }
        else
        {
            if (!device.equals(selectedDevice))
            {
                deviceChanged = true;
                selectedDevice = device;
            }
            else
            {
                deviceChanged = false;
            }
        }
    }

    public void setCallbackObject(FPSensorCallbacks callbackObject)
    {
        this.callbackObject = callbackObject;
    }

    /**
     * Enumerates the sensor's USB devices up to 10 times, 500 ms apart, so it can block for about
     * five seconds. It returns 0 as soon as an attempt succeeds with at least one device, and 100
     * if none does.
     */
    static private int initUsbDevicesNameEnum()
    {
        int res = 0;
        CustomInteger nb = new CustomInteger();

        // Retry the enumeration until at least one device is found
        for (int i = 0; i < 10; i++)
        {
            // nbUsbDevice is refreshed on every attempt, including failed ones.
            res = morphoDevice.initUsbDevicesNameEnum(nb);
            nbUsbDevice = new Integer(nb.getValueOf());
            if (res == 0)
            {
                if (nbUsbDevice > 0)
                {
                    // res is 0 here, so success is always reported as 0.
                    return res;
                }
            }
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        // Reached only when all 10 attempts failed or found no device.
        return 100;
    }

    /**
     * Returns 0 when the sensor opened and 1000 otherwise, without throwing.
     */
    public static int open(Context context , String device)
    {
        int mr = 1000;
        // The default device is looked up only when nothing is selected yet, and even when a
        // device name is passed in.
        if (selectedDevice == null){
            tryToSetDefaultDevice(context);
        }
        // An explicit device name overrides the default and stays in the shared selection for
        // later opens.
        if (device != null){
            selectedDevice = device;
        }

        try
        {
           mr = open(context);
        }
        catch (SensorNotOpenException exc)
        {
            mr = 1000;
        }
        return mr;
    }

    /**
     * Blocking call; run it off the UI thread where possible. Every exception is caught and logged
     * inside, so the result is either 0 from a successful openUsbDevice or 1000.
     */
    public static int open(Context context) throws SensorNotOpenException
    {
        try
        {
            Log.d(TAG, Calendar.getInstance().getTime() +
                    "---OPEN---");
            Log.d(TAG, Calendar.getInstance().getTime() +
                    "---selectedDevice--->" + selectedDevice + "---");
            // Lazy default selection: the first enumerated device becomes the selected one when
            // nothing was chosen.
            if (selectedDevice == null)
            {
                tryToSetDefaultDevice(context);
            }
            if (selectedDevice != null)
            {
                try
                {
                    // Enumeration must succeed before openUsbDevice can find selectedDevice by
                    // name.
                    int res = initUsbDevicesNameEnum();
                    if (res == 0 && nbUsbDevice > 0)
                    {
                        Log.d(TAG, Calendar.getInstance().getTime() +
                                "---InitUsbDevicesNameEnumSuccess--->" + res);

                        if (nbUsbDevice > 0)
                        {
                            Log.d(TAG,
                                    "---Close device--->" +
                                            res);
                            // Six open attempts (i runs from 0 to 5). After each failure it
                            // enumerates again, which can take up to ten 500 ms retries, then
                            // waits another 500 ms.
                            for (int i = 0; i <= 5; i++)
                            {
                                Log.d(TAG, Calendar.getInstance().getTime() +
                                        "---TrySensorOPEN--->" + (i + 1) + "---times");
                                // Opens the device by the name from enumeration or from
                                // open(Context, String); 500 is passed as the SDK's second
                                // argument.
                                int mr = morphoDevice.openUsbDevice(selectedDevice, 500);

                                // Success also requires the latest enumeration to still see at
                                // least one device.
                                if (mr == 0 && nbUsbDevice > 0)

                                {
                                    Log.d(TAG, Calendar.getInstance().getTime() +
                                            "---SensorOpenedSuccess---mr--->" + mr + "---USBDEVICE--->" + nbUsbDevice + "---");

                                    return mr;

                                }

                                Log.d(TAG, Calendar.getInstance().getTime() +
                                        "--**-SensorOpenedFailed--->" + (i + 1) + "---times---mr--->" + mr + "---USBDEVICE--->" + nbUsbDevice + "---");
                                // Enumerating again before the next attempt picks up a sensor that
                                // has re-attached, for example after a soft reboot.
                                try
                                {
                                    initUsbDevicesNameEnum();
                                    Thread.sleep(500);
                                }
                                catch (InterruptedException e)
                                {
                                    Log.d(TAG, "-*-------InnerException-------*-" + e.getMessage().toString());

                                }
                            }

                        }
                        else
                        {
                            Log.d(TAG,
                                    "-**--Close device failed-**-->" +
                                            res);
                        }
                    }
                    else
                    {
                        Log.d(TAG, Calendar.getInstance().getTime() +
                                "-**--InitUsbDevicesNameEnumFailed---mr--->0---USBDEVICE-->" +  nbUsbDevice + "-**--");

                    }
                }
                catch (Exception e)
                {
                    Log.i(TAG, Calendar.getInstance().getTime() +
                            "-*--OuterException1--*->" + e.getMessage());

                }
            }
            else
            {
                Log.d(TAG, Calendar.getInstance().getTime() +
                        "---selectedDevice ---> NULL");

            }

        }
        catch (Exception e)
        {
            Log.i(TAG, Calendar.getInstance().getTime() + "-*---OuterException2---*->" + e.getMessage());

        }

        // Every path that does not return from the open loop ends here, so callers treat any
        // non-zero result as not opened.
        return 1000;

    }

    /**
     * Asks the sensor to restart, passing this object as observer; a non-zero result is only
     * logged, and the caller must open the device again afterwards.
     */
    public final void onRebootSoft()
    {
        Log.i(TAG, Calendar.getInstance().getTime() + "-*--onRebootSoft--*-" + countSoftReboot);
        int mr = morphoDevice.rebootSoft(sensorTimeout, this);
        if (mr != 0)
        {
            Log.i(TAG, Calendar.getInstance().getTime() + "-*--onRebootSoft--FAIL--*-");

        }
        countSoftReboot++;
    }

    /**
     * Selects device index 0 from one enumeration pass, without the retries of
     * initUsbDevicesNameEnum. On failure or any exception selectedDevice stays null, so open logs
     * and returns 1000.
     */
    private static void tryToSetDefaultDevice(Context context)
    {
        Log.d(TAG, Calendar.getInstance().getTime() + "--INTO--SetDefaultDevice---");
        try
        {
            // List USB devices

            Log.i(TAG, Calendar.getInstance().getTime() + "---USBManagerInstance()---");
            USBManager usbManager = USBManager.getInstance();

            // The USB helper has to be initialized with a Context and the action string before the
            // SDK can enumerate devices.
            usbManager.initialize(context, USB_ACTION, true);
            CustomInteger nbDevicesCustom = new CustomInteger();
            int mr = morphoDevice.initUsbDevicesNameEnum(nbDevicesCustom);
            Integer nbDevices = new Integer(nbDevicesCustom.getValueOf());
            Log.d(TAG, Calendar.getInstance().getTime() + "---initUsbDevicesNameEnum---mr-->" + mr + "---UsbDevice--->" +
                    nbDevices);

            if (mr == 0 && nbDevices > 0)
            {
                // With several sensors attached the first enumerated one is picked; call
                // setSelectedDevice or open(Context, String) to choose another.
                selectedDevice = morphoDevice.getUsbDeviceName(0/*deviceIndex*/);
                Log.d(TAG, Calendar.getInstance().getTime() + "---GetUsbDeviceName----UsbDevice--->" +
                        nbDevices);
            }

        }
        catch (Exception e)
        {
            Log.i(TAG, Calendar.getInstance().getTime() +
                    "EXCEPTION---SetDefaultDevice--->" + e.getMessage());
        }
    }

    public static String getUSBAction()
    {
        return USB_ACTION;
    }

    /**
     * Affects only later calls to tryToSetDefaultDevice, which happen only while no device is
     * selected.
     */
    public static void setUSBAction(String action)
    {
        USB_ACTION = action;
    }



    /**
     * Returns right after starting the worker thread. Results arrive on that thread through
     * update() and callbackObject: each template and its quality, then either a composite bitmap
     * on success or an error message.
     */
    public void startCapture(final Activity activity, final int noOfFingers, final EnrollmentType enrollmentType) throws SensorNotOpenException
    {
        // Its return code is not checked; if the sensor failed to open, the capture below returns
        // an SDK error and the error message path reports it.
        open(activity);
        new Thread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A new list replaces the previous capture's templates, so getNbTemplates
                        // and getTemplate see an empty list until capture returns.
                        templateList = new TemplateList();
                        templateList.setActivateFullImageRetrieving(true);
                        // The acquisition strategy is read from ProcessInfo on every capture, so
                        // changes there apply to the next capture without any extra call.
                        morphoDevice.setStrategyAcquisitionMode(ProcessInfo.getInstance().getStrategyAcquisitionMode());
                        int ret = morphoDevice.capture(timeout, acquisitionThreshold, advancedSecurityLevelsRequired, noOfFingers, TemplateType.MORPHO_PK_COMP, TemplateFVPType.MORPHO_PK_FVP, 255, enrollmentType, LatentDetection.LATENT_DETECT_DISABLE, coderChoice, detectModeChoice, CompressionAlgorithm.MORPHO_NO_COMPRESS,
                                0, templateList, callbackCmd, MorphoTabletFPSensorDevice.this);

                        try
                        {
                            // Blocks until the finger is captured, the 30 second timeout expires
                            // or an error occurs; live frames and prompts reach update() on this
                            // same thread meanwhile.
                            if (ret == 0
                                    && templateType == TemplateType.MORPHO_PK_ISO_FMR)
                            {
                                Template template = null;
                                byte[] bufferImage = null;
                                int w = 0;
                                int h = 0;
                                int nbTpl = templateList.getNbTemplate();
                                for (int i = 0; i < nbTpl; i++)
                                {
                                    MorphoImage morphoImage = null;
                                    try
                                    {
                                        template = templateList.getTemplate(i);
                                        templateBuffer = template.getData();
                                        morphoImage = templateList.getImage(i);
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e(TAG, "startCapture", e);
                                    }
                                    try
                                    {
                                        // When the SDK gives no full image for a template, the
                                        // last live frame kept by update() is used, so a composite
                                        // bitmap can still be built.
                                        if (morphoImage != null)
                                        {
                                            bufferImage = morphoImage.getImage();
                                            w = morphoImage.getMorphoImageHeader().getNbColumn();
                                            h = morphoImage.getMorphoImageHeader().getNbRow();
                                        }
                                        else
                                        {
                                            // lastImage may still be null here if no live frame
                                            // arrived; updateViewAfterCapture then fails and the
                                            // exception goes to the catch below.
                                            bufferImage = lastImage;
                                            w = lastImageWidth;
                                            h = lastImageHeight;
                                        }
                                        rawImage = bufferImage;
                                        lastImage = bufferImage;
                                        lastImageWidth = w;
                                        lastImageHeight = h;

                                        // The quality comes from the template itself, not from the
                                        // quality callbacks in update().
                                        String qsFVP = Integer.toString(templateList.getTemplate(i).getTemplateQuality());
                                        callbackObject.setFingerTemplateQualityScore(qsFVP);
                                        callbackObject.setTemplate(template);

                                        updateViewAfterCapture("Finger Captured Successfully",0);

                                    }
                                    catch (Exception e)
                                    {
                                        updateViewAfterCapture("Error in Capturing Finger",ret);
                                        Log.e(TAG, "startCapture", e);
                                    }
                                }
                            }
                            else if (ret == ErrorCodes.MORPHOERR_TIMEOUT)
                                updateViewAfterCapture("Fingerprint capture timed out, press Rescan to try again",ErrorCodes.MORPHOERR_TIMEOUT);
                            else
                                updateViewAfterCapture("Error in Capturing Finger",ret);
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "startCapture", e);
                        }
                    }

                }
        ).

                start();

    }

    /**
     * Runs on the SDK's worker thread during capture, verify and identify. Message type 1 carries
     * a prompt code, 2 a raw live image and 3 a quality value. Any exception, such as a payload of
     * an unexpected class, is logged and the message is dropped.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        try
        {

            CallbackMessage msg = (CallbackMessage) data;

            // Other message types are ignored.
            switch (msg.getMessageType())
            {
                // Command message
                case 1:
                    // Only the final prompt, code 8, marks the status as ready; codes outside 0 to
                    // 8 keep the previous prompt text.
                    boolean bEnableButtons = false;
                    switch ((Integer) msg.getMessage())
                    {
                        case 0:
                            this.callbackMsg = "Place Finger For Acquisition";
                            break;
                        case 1:
                            this.callbackMsg = "Move Up";
                            break;
                        case 2:
                            this.callbackMsg = "Move Down";
                            break;
                        case 3:
                            this.callbackMsg = "Move Left";
                            break;
                        case 4:
                            this.callbackMsg = "Move Right";
                            break;
                        case 5:
                            this.callbackMsg = "Press Harder";
                            break;
                        case 6:
                            this.callbackMsg = "Remove Finger";
                            break;
                        case 7:
                            this.callbackMsg = "Remove Finger";
                            break;
                        case 8:
                            this.callbackMsg = "Finger Capture Complete";
                            bEnableButtons = true;
                            break;
                    }
                    // The prompt is sent with a null view and quality 0; the live-image message
                    // that follows resends it with a frame.
                    updateLiveView(null, this.callbackMsg, 0, bEnableButtons);
                    break;
                // Live image
                case 2:
                {
                    // The raw buffer starts with a RAW_HEADER_SIZE byte header followed by grey
                    // pixels.
                    byte[] imageRaw = (byte[]) msg.getMessage();
                    // For a 1012 byte buffer this allocates 1000 bytes, filled by the copy from
                    // offset 12 once the frame parses.
                    byte[] imageData = new byte[imageRaw.length - RAW_HEADER_SIZE];
                    MorphoImage imgLive = MorphoImage.getMorphoImageFromLive(imageRaw);


                    if (imgLive != null)
                    {
                        int h = imgLive.getMorphoImageHeader().getNbRow();
                        int w = imgLive.getMorphoImageHeader().getNbColumn();
                        // Only the pixel bytes are kept, so lastImage has the header-free layout
                        // that updateViewAfterCapture expects.
                        System.arraycopy(imageRaw, RAW_HEADER_SIZE, imageData, 0, imageRaw.length - RAW_HEADER_SIZE);
                        // ALPHA_8 stores one byte per pixel, so the image from getImage must hold
                        // at least w times h bytes for the copy.
                        Bitmap img =  Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
                        ByteBuffer dbb =  ByteBuffer.wrap(imgLive.getImage(),0,imgLive.getImage().length);
                        img.copyPixelsFromBuffer(dbb);
                        updateLiveView(img,this.callbackMsg,0,false);
                        // Kept as the fallback when startCapture gets no full image for a
                        // template.
                        lastImage = imageData;
                        lastImageWidth = w;
                        lastImageHeight = h;
                    }

                    break;
                }
                // Quality
                case 3:
                    // Stored so the final composite bitmap can carry the last reported quality.
                    this.quality = (Integer) msg.getMessage();
                    updateLiveView(null,this.callbackMsg,this.quality, false);
                    Log.v("","quality " +this.quality);
                    break;
            }

        }
        catch (Exception e)
        {
            Log.e(TAG, "update", e);
        }
    }

    /**
     * Frames are forwarded only when both the callback object and a target view are set, otherwise
     * they are dropped. Text-only updates go out with a null view and need callbackObject to be
     * set.
     */
    private void updateLiveView(Bitmap img , String msg , int quality , boolean isStatusReady)
    {
        if(img != null)
        {
            if(this.callbackObject != null && this.imgView !=null)
                this.callbackObject.updateImageView(this.imgView,img,msg,quality,isStatusReady,0);
        }
        else
            this.callbackObject.updateImageView(null,null,msg,quality,isStatusReady,0);
    }

    /**
     * With mr 0 it renders lastImage as an opaque grey bitmap and hands it to setCompositeBitmap,
     * and msg is not used. Any other code sends msg with a null view and the status marked ready.
     */
    private void updateViewAfterCapture(String msg , int mr)
    {
        if(mr== 0)
        {
            // Four bytes per pixel for ARGB_8888: grey byte g at index i becomes g, g, g and 255
            // at indices 4i to 4i+3. A grey value of 0x80 at i = 2 fills indices 8 to 11 with
            // 0x80, 0x80, 0x80, 0xFF.
            byte[] imageData = new byte[this.lastImage.length*4];

            for (int i = 0; i < this.lastImage.length; i++) {
                imageData[(i*4)+2] = this.lastImage[i];
                imageData[(i*4)+1] = this.lastImage[i];
                imageData[(i*4)] = this.lastImage[i];
                imageData[(i*4)+3] = (byte) 255;
            }
            // lastImageWidth times lastImageHeight must not exceed lastImage.length, because
            // copyPixelsFromBuffer throws when the buffer is too small.
            Bitmap img =  Bitmap.createBitmap(this.lastImageWidth, this.lastImageHeight, Bitmap.Config.ARGB_8888);
            ByteBuffer dbb =  ByteBuffer.wrap(imageData);
            img.copyPixelsFromBuffer(dbb);
            this.callbackObject.setCompositeBitmap(img, this.quality);
        }
        else
        {
            // The last known quality is passed along with the error text.
            this.callbackObject.updateImageView(null,null,msg,this.quality,true, 0);
        }

    }

    /**
     * Turns a non-zero SDK code into an exception whose message carries the SDK's error text.
     */
    public void cancelLiveAcquisition() throws CancelLiveAcquisitionException
    {
        int cancelRC = morphoDevice.cancelLiveAcquisition();
        if (cancelRC != 0)
        {
            throw new CancelLiveAcquisitionException("Error cancelling sensor acquisition - " +
                    ErrorCodes.getError(cancelRC, -1));
        }
    }

    /**
     * Closes the shared static device, so every instance loses the connection until open runs
     * again.
     */
    public void closeDevice() throws SensorCloseException
    {
        int closeCode = morphoDevice.closeDevice();
        if (closeCode != 0)
        {
            throw new SensorCloseException("Error closing sensor - " + ErrorCodes.getError(closeCode, -1));
        }
    }

    /**
     * Expands grey bytes into an opaque ARGB bitmap, the same way as updateViewAfterCapture, and
     * also stores it in bm. The size is fixed here, so the input must hold at least 256 times 400
     * = 102400 bytes or the pixel copy throws.
     */
    public Bitmap getBitmapFromRawImage(byte[] rawImage)
    {
        byte[] imageData = new byte[rawImage.length*4];

        for (int i = 0; i < rawImage.length; i++) {
            imageData[(i*4)+2] = rawImage[i];
            imageData[(i*4)+1] = rawImage[i];
            imageData[(i*4)] = rawImage[i];
            imageData[(i*4)+3] = (byte) 255;
        }

        int nbCol = 256;
        int nbRow = 400;
        bm = Bitmap.createBitmap(nbCol, nbRow, Bitmap.Config.ARGB_8888);
        ByteBuffer dbb =  ByteBuffer.wrap(imageData);
        bm.copyPixelsFromBuffer(dbb);

        return bm;

    }



    /**
     * BitmapFactory expects an encoded image such as PNG or JPEG, not raw grey pixels, and returns
     * null when the bytes cannot be decoded.
     */
    private Bitmap getImageFromData(int h, int w, byte[] data)
    {
        return BitmapFactory.decodeByteArray(data, 0,
                data.length);
    }

    public Bitmap getPreviewFromData(int h, int w, byte[] data)
    {
        return getImageFromData(h, w, data);
    }

    /**
     * Loads two template files, picks each one's type from its extension and matches them on the
     * sensor with the threshold from ProcessInfo. It returns the SDK code; the score is not
     * returned. An unknown extension gives MORPHOERR_INVALID_PK_FORMAT and a read failure gives
     * MORPHOERR_BADPARAMETER.
     */
    public int verifyMatch(String path0, String path1)
    {
        try
        {
            TemplateList mTemplateList1 = new TemplateList();
            TemplateList mTemplateList2 = new TemplateList();

            // The extension includes its dot and is compared case-insensitively against the SDK's
            // template and FVP extensions.
            ITemplateType type1 = getTemplateTypeFromExtension(getFileExtension(path0));

            // The lookup falls back to this constant, so an unrecognized extension is caught by
            // this reference comparison.
            TemplateType noTemplate = TemplateType.MORPHO_NO_PK_FP;
            if (type1 != noTemplate)
            {
                DataInputStream dis = new DataInputStream(new FileInputStream(path0));
                byte[] data1;
                try
                {
                    // For a local file, available() gives the remaining length, so readFully loads
                    // the whole file; the finally block closes the stream even when the read
                    // fails.
                    data1 = new byte[dis.available()];
                    dis.readFully(data1);
                }
                finally
                {
                    dis.close();
                }
                // Plain templates and FVP templates go into separate slots of the list, and the
                // cast follows the type the lookup returned.
                if (type1 instanceof TemplateType)
                {
                    Template template = new Template();
                    template.setTemplateType((TemplateType) type1);
                    template.setData(data1);
                    mTemplateList1.putTemplate(template);
                }
                else
                {
                    TemplateFVP template = new TemplateFVP();
                    template.setTemplateFVPType((TemplateFVPType) type1);
                    template.setData(data1);
                    mTemplateList1.putFVPTemplate(template);
                }

                // The second path is checked only after the first file was read, so a bad first
                // file is reported before the second is looked at.
                ITemplateType type2 = getTemplateTypeFromExtension(getFileExtension(path1));

                if (type2 != noTemplate)
                {
                    dis = new DataInputStream(new FileInputStream(path1));
                    byte[] data2;
                    try
                    {
                        data2 = new byte[dis.available()];
                        dis.readFully(data2);
                    }
                    finally
                    {
                        dis.close();
                    }
                    if (type2 instanceof TemplateType)
                    {
                        Template template = new Template();
                        template.setTemplateType((TemplateType) type2);
                        template.setData(data2);
                        mTemplateList2.putTemplate(template);
                    }
                    else
                    {
                        TemplateFVP template = new TemplateFVP();
                        template.setTemplateFVPType((TemplateFVPType) type2);
                        template.setData(data2);
                        mTemplateList2.putFVPTemplate(template);
                    }

                    // Read on every call, so the threshold can change between calls.
                    int matchingThreshold = ProcessInfo.getInstance().getMatchingThreshold();
                    CustomInteger matchingScore = new CustomInteger();

                    // Requires an open device; the score written into matchingScore is not passed
                    // on.
                    return morphoDevice.verifyMatch(matchingThreshold, mTemplateList1, mTemplateList2, matchingScore);

                }
                else
                {
                    Log.e(toString(), path1 + " not valide");
                    // Also returned for an extension the lookup does not recognize.
                    return ErrorCodes.MORPHOERR_INVALID_PK_FORMAT;
                }
            }
            else
            {
                Log.e(toString(), path0 + " not valide");
                return ErrorCodes.MORPHOERR_INVALID_PK_FORMAT;
            }
        }
        catch (IOException e)
        {
            Log.e(toString(), e.getMessage());
            // Covers a missing or unreadable file for either path.
            return ErrorCodes.MORPHOERR_BADPARAMETER;

        }
    }
    /**
     * Returns the text from the last dot on, dot included, such as ".xyz" for "/data/t1.xyz", or
     * an empty string when the path has no dot; a dot in a directory name counts as well.
     */
    private String getFileExtension(String path){
        String extension = "";
        int i = path.lastIndexOf('.');
        if(i >=0 ){
            extension = path.substring(i);
        }
        return extension;
    }
    /**
     * Plain template types are checked before FVP types, so if both share an extension the plain
     * type wins.
     */
    private ITemplateType getTemplateTypeFromExtension(String extension){
        TemplateType[] listTemplateType = TemplateType.values();
        for (TemplateType templateType : listTemplateType){
            if (templateType.getExtension().equalsIgnoreCase(extension)){
                return templateType;
            }
        }
        TemplateFVPType[] listTemplateFVPType = TemplateFVPType.values();
        for (TemplateFVPType templateFVPType : listTemplateFVPType){
            if (templateFVPType.getExtension().equalsIgnoreCase(extension)){
                return templateFVPType;
            }
        }

        // The return value doubles as the not-found marker that verifyMatch compares against.
        return TemplateType.MORPHO_NO_PK_FP;
    }


    /**
     * The supplied bytes are wrapped as one ISO FMR template at index 0 and verified on a worker
     * thread. Progress is reported through update(), and the return code and score through the
     * callback object's identifyUserId, with an empty user ID.
     */
    public void verify(final byte[] template)
    {
        final ResultMatching resultMatching = new ResultMatching();
        final TemplateList listSearch = new TemplateList();
        Template t = new Template();
        t.setData(template);
        t.setDataIndex(0);
        t.setTemplateType(TemplateType.MORPHO_PK_ISO_FMR);
        listSearch.putTemplate(t);
        new Thread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int matchingLevel = 5;
                        // Blocks the worker thread until a finger is matched, the timeout expires
                        // or an error occurs; the match score is read from resultMatching
                        // afterwards.
                        int mr = morphoDevice.verify(timeout, matchingLevel, coderChoice, detectModeChoice, 0, listSearch, callbackCmd, MorphoTabletFPSensorDevice.this, resultMatching);
                        // Without a callback object the verification result is dropped.
                        if (callbackObject != null){
                            callbackObject.identifyUserId(mr, "", resultMatching.getMatchingScore());
                        }

                    }
                }
        ).start();
    }

    /**
     * Exposes the shared static device, so commands sent through it affect every instance.
     */
    public MorphoDevice getMorphoDevice()
    {
        return morphoDevice;
    }

    /**
     * Returns 0 before the first capture; during a capture it returns 0 because startCapture has
     * already put in a new empty list.
     */
    public int getNbTemplates()
    {
        int nbTemplates = 0;
        if (templateList != null){
            nbTemplates = templateList.getNbTemplate();
        }
        return nbTemplates;
    }

    /**
     * An index outside 0 to count minus 1 gives null instead of an exception.
     */
    public Template getTemplate(int index)
    {
        int nbTemplates = getNbTemplates();

        if ((index >= 0) && (index < nbTemplates)) {
            return templateList.getTemplate(index);
        }
        return null;
    }

    /**
     * The count is read again on each pass, so a capture starting at the same time can shorten the
     * result.
     */
    public ArrayList<Template> getSensorTemplates()
    {

        ArrayList array = new ArrayList();
        for (int i = 0; i < getNbTemplates(); i++ ) {
            Template t = templateList.getTemplate(i);
            array.add(t);
        }
        return array;
    }


    /**
     * Returns the open code right away; identification starts only when open returned 0, and its
     * result arrives later through identifyUserId.
     */
    public int identify(Activity activity , int securityLevel) throws SensorNotOpenException, MorphoSmartException
    {
        int mr = open(activity);
        if(mr == 0)
        {
            identifyUser(this, securityLevel);

        }
       return mr;
    }

    /**
     * Runs database identification on a worker thread and reports the SDK code, the user ID and
     * the score to the callback object. The user ID is field 0 of the matched user on success and
     * an empty string otherwise, and the score is 0 when it cannot be read.
     */
    private void identifyUser(final Observer observerFeedback, final int securityLevel) throws MorphoSmartException
    {

        new Thread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ResultMatching resultMatching = new ResultMatching();
                        final MorphoUser morphoUser = new MorphoUser();
                        // Blocks until identification ends; prompts and frames go to
                        // observerFeedback, which is this object when called from identify.
                        int mr = DBSensor.morphoDatabase.identify(timeout, securityLevel, coderChoice, detectModeChoice, matchingStrategy, identifyCallBack, observerFeedback, resultMatching, morphoUser);
                        // Cleared as soon as the identify command returns, whatever its result.
                        MorphoFingerprintInfo.getInstance().setCommandIdentifyStart(false);
                        String identifiedUserID = "";
                        int identificationScore = 0;

                        // Field 0 is read only on success, because the user object is not filled
                        // otherwise.
                        if (mr == 0) {
                            identifiedUserID = morphoUser.getField(0);
                        }
                        // The score is read for failed attempts too; any exception leaves it at 0.
                        try {
                            identificationScore = resultMatching.getMatchingScore();
                        } catch(Exception e) {}
                        if (callbackObject != null){
                            callbackObject.identifyUserId(mr,identifiedUserID,identificationScore);
                        }
                        try
                        {
                            // Stops any acquisition still running after identification; a failure
                            // to cancel is ignored.
                            cancelLiveAcquisition();
                        }
                        catch (CancelLiveAcquisitionException e){}
                    }
                }
        ).start();
    }



    /**
     * Live frames reach the callback only while a view is set here.
     */
    public void setViewToUpdate(ImageView img)
    {
        this.imgView = img;
    }

    /**
     * Runs when the garbage collector reclaims an instance and closes the shared device, which
     * also cuts off every other instance still using it.
     */
    @Override
    public void finalize()
    {
        morphoDevice.closeDevice();
        Log.d("MTFPSD","finalize: closing device");
    }

    /**
     * Same close as closeDevice, but the return code is ignored and no exception is thrown.
     */
    public void forceCloseDevice()
    {
        morphoDevice.closeDevice();
    }
}
