// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// A handle on the sensor (Sensor): USB enumeration and opening, capture, matching, and binding
// database handles to its base.
package com.morpho.morphosmart.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class MorphoDevice {
    private final List<String> usbDeviceNames = new ArrayList<>();
    private StrategyAcquisitionMode strategyAcquisitionMode;

    /** Lists the sensors plugged in; count gets how many. Fails before USBManager.initialize. */
    public int initUsbDevicesNameEnum(CustomInteger count) {
        List<String> names = Sensor.usbSensors();
        usbDeviceNames.clear();
        if (names != null) {
            usbDeviceNames.addAll(names);
        }
        count.setValueOf(usbDeviceNames.size());
        return names == null ? ErrorCodes.MORPHOERR_DEVICE : ErrorCodes.MORPHO_OK;
    }

    public String getUsbDeviceName(int index) {
        return index >= 0 && index < usbDeviceNames.size() ? usbDeviceNames.get(index) : null;
    }

    public int openUsbDevice(String name, int timeout) {
        List<String> names = Sensor.usbSensors();
        Sensor.open = names != null && names.contains(name);
        return Sensor.open ? ErrorCodes.MORPHO_OK : ErrorCodes.MORPHOERR_DEVICE;
    }

    public int closeDevice() {
        Sensor.open = false;
        return ErrorCodes.MORPHO_OK;
    }

    public int rebootSoft(int timeout, Observer observer) {
        return Sensor.open ? ErrorCodes.MORPHO_OK : ErrorCodes.MORPHOERR_NOT_BOUND;
    }

    public int cancelLiveAcquisition() {
        Sensor.cancel();
        return ErrorCodes.MORPHO_OK;
    }

    public int setStrategyAcquisitionMode(StrategyAcquisitionMode strategyAcquisitionMode) {
        this.strategyAcquisitionMode = strategyAcquisitionMode;
        return ErrorCodes.MORPHO_OK;
    }

    /** The sensor holds one base, index 0. */
    public int getDatabase(int index, MorphoDatabase database) {
        return Sensor.baseExists && index == 0 ? ErrorCodes.MORPHO_OK : ErrorCodes.MORPHOERR_BASE_NOT_FOUND;
    }

    /** Takes the finger on the sensor into templateList: nbFinger templates of templateType. */
    public int capture(int timeout, int acquisitionThreshold, int advancedSecurityLevels, int nbFinger,
                       TemplateType templateType, TemplateFVPType templateFVPType, int maxSizeTemplate,
                       EnrollmentType enrollType, LatentDetection latentDetection, Coder coder, int detectMode,
                       CompressionAlgorithm compression, int compressionRate, TemplateList templateList,
                       int callbackMask, Observer observer) {
        if (nbFinger < 1) {
            return ErrorCodes.MORPHOERR_BADPARAMETER;
        }
        MorphoImage[] finger = new MorphoImage[1];
        int ret = Sensor.acquire(timeout, callbackMask, observer, finger);
        for (int i = 0; ret == ErrorCodes.MORPHO_OK && i < nbFinger; i++) {
            templateList.putCapture(Sensor.templateOf(finger[0], templateType), finger[0]);
        }
        return ret;
    }

    /** Takes the finger on the sensor and matches it against the list's templates. */
    public int verify(int timeout, int far, Coder coder, int detectMode, int matchingStrategy,
                      TemplateList templateList, int callbackMask, Observer observer, ResultMatching result) {
        MorphoImage[] finger = new MorphoImage[1];
        int ret = Sensor.acquire(timeout, callbackMask, observer, finger);
        if (ret != ErrorCodes.MORPHO_OK) {
            return ret;
        }
        result.setMatchingScore(Sensor.bestScore(
                Sensor.one(Sensor.templateOf(finger[0], TemplateType.MORPHO_PK_COMP).getData()), templateList.data()));
        return Sensor.hit(result.getMatchingScore(), far) ? ErrorCodes.MORPHO_OK : ErrorCodes.MORPHOERR_NO_HIT;
    }

    /** Matches the templates of one list against the other's; score gets the best score. */
    public int verifyMatch(int far, TemplateList these, TemplateList those, CustomInteger score) {
        List<byte[]> all = new ArrayList<>(these.data());
        all.addAll(those.data());
        for (byte[] data : all) {
            if (!Sensor.isTemplate(data)) {
                return ErrorCodes.MORPHOERR_INVALID_PK_FORMAT;
            }
        }
        score.setValueOf(Sensor.bestScore(these.data(), those.data()));
        return Sensor.hit(score.getValueOf(), far) ? ErrorCodes.MORPHO_OK : ErrorCodes.MORPHOERR_NO_HIT;
    }
}
