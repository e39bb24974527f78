// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// How the sensor detects a finger, as bits of a mask.
package com.morpho.morphosmart.sdk;

public enum DetectionMode {
    MORPHO_ENROLL_DETECT_MODE(1), MORPHO_FORCE_FINGER_ON_TOP_DETECT_MODE(2);

    private final int value;

    DetectionMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
