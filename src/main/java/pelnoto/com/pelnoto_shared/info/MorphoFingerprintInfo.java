/*
 * Keeps process-wide state for the fingerprint workflow in one eagerly created instance: the
 * MorphoDevice and MorphoDatabase handles, the Activity currently in use, flags telling whether an
 * identify or capture command is running, and which of two finger captures is in progress. Code
 * anywhere calls getInstance and reads or sets these values. The class only stores them and starts
 * or stops nothing itself, and each setter simply overwrites its field without checking related
 * flags.
 */
package pelnoto.com.pelnoto_shared.info;

import android.app.Activity;

import com.morpho.morphosmart.sdk.MorphoDatabase;
import com.morpho.morphosmart.sdk.MorphoDevice;

public class MorphoFingerprintInfo {
    private boolean commandIdentifyStart = false;
    private boolean commandCaptureStart = false;
    private Activity currentActivity = null;
    private MorphoDevice morphoDevice = null;
    private MorphoDatabase morphoDatabase = null;

    /**
     * Both capture flags start false and are set independently; nothing in the setters stops both
     * from being true at once.
     */
    private boolean firstFPCapture;     // true if we are capturing the first FP.
    private boolean secondFPCapture;    // true if we are capturing the second FP.
    private String firstName;
    private String lastName;

    /**
     * Built when the class is initialised, so getInstance never returns null and every caller sees
     * the same object.
     */
    private static final MorphoFingerprintInfo morphoFingerprintInfo = new MorphoFingerprintInfo();
    private String MSOSerialNumber = "";
    private int maxNumberOfSensorDB = 0;
    private long maxNumberOfSensorRecordValue = 0;
    private int captureIndex;
    private int numberOfFingerPerRecord = 0;
    private int currentNumberOfUsedSensorRecord = 0;
    private long currentNumberOfFreeSensorRecord = 0;


    /**
     * Private, so the static field above is the only instance.
     */
    private MorphoFingerprintInfo() {
    }

    public static MorphoFingerprintInfo getInstance() {
        return morphoFingerprintInfo;
    }

    public boolean isCommandIdentifyStart() {
        return commandIdentifyStart;
    }
    public void setCommandIdentifyStart(boolean commandIdentifyStart) {
        this.commandIdentifyStart = commandIdentifyStart;
    }

    public boolean isCommandCaptureStart() {
        return commandCaptureStart;
    }
    public void setCommandCaptureStart(boolean commandCaptureStart) {
        this.commandCaptureStart = commandCaptureStart;
    }

    public MorphoDevice getMorphoDevice() {
        return morphoDevice;
    }
    public void setMorphoDevice(MorphoDevice morphoDevice) {
        this.morphoDevice = morphoDevice;
    }

    public MorphoDatabase getMorphoDatabase() {
        return morphoDatabase;
    }
    public void setMorphoDatabase(MorphoDatabase morphoDatabase) {
        this.morphoDatabase = morphoDatabase;
    }

    public boolean isFirstFPCapture() {
        return firstFPCapture;
    }
    public void setFirstFPCapture(boolean firstFPCapture) {
        this.firstFPCapture = firstFPCapture;
    }

    public boolean isSecondFPCapture() {
        return secondFPCapture;
    }
    public void setSecondFPCapture(boolean secondFPCapture) {
        this.secondFPCapture = secondFPCapture;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
    /**
     * Stores a plain reference, which stays reachable through this singleton until it is replaced,
     * for example by passing null.
     */
    public void setCurrentActivity(Activity currentActivity) {  this.currentActivity = currentActivity;    }
}
