// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// The device's return codes and their texts.
package com.morpho.morphosmart.sdk;

import java.util.HashMap;
import java.util.Map;

public class ErrorCodes {
    public static final int MORPHO_OK = 0;
    public static final int MORPHOERR_DEVICE = -1;
    public static final int MORPHOERR_BADPARAMETER = -5;
    public static final int MORPHOERR_NO_HIT = -8;
    public static final int MORPHOERR_BASE_NOT_FOUND = -13;
    public static final int MORPHOERR_BASE_ALREADY_EXISTS = -14;
    public static final int MORPHOERR_BASE_FULL = -16;
    public static final int MORPHOERR_TIMEOUT = -19;
    public static final int MORPHOERR_CMD_ABORTED = -26;
    public static final int MORPHOERR_INVALID_PK_FORMAT = -27;
    public static final int MORPHOERR_ALREADY_ENROLLED = -30;
    public static final int MORPHOERR_USER_NOT_FOUND = -33;
    public static final int MORPHOERR_NOT_BOUND = -98;

    private static final Map<Integer, String> TEXTS = new HashMap<>();

    static {
        TEXTS.put(MORPHO_OK, "No error");
        TEXTS.put(MORPHOERR_DEVICE, "No such device or device error");
        TEXTS.put(MORPHOERR_BADPARAMETER, "Bad parameter");
        TEXTS.put(MORPHOERR_NO_HIT, "No match found");
        TEXTS.put(MORPHOERR_BASE_NOT_FOUND, "Database not found");
        TEXTS.put(MORPHOERR_BASE_ALREADY_EXISTS, "Database already exists");
        TEXTS.put(MORPHOERR_BASE_FULL, "Database full");
        TEXTS.put(MORPHOERR_TIMEOUT, "Timeout");
        TEXTS.put(MORPHOERR_CMD_ABORTED, "Command aborted");
        TEXTS.put(MORPHOERR_INVALID_PK_FORMAT, "Invalid template format");
        TEXTS.put(MORPHOERR_ALREADY_ENROLLED, "Finger already enrolled");
        TEXTS.put(MORPHOERR_USER_NOT_FOUND, "User not found");
        TEXTS.put(MORPHOERR_NOT_BOUND, "Device not open or object not bound to the device");
    }

    /** internalError, the device's own detail code, is shown when it is not -1. */
    public static String getError(int code, int internalError) {
        String text = TEXTS.containsKey(code) ? TEXTS.get(code) : "Unknown error " + code;
        return internalError == -1 ? text : text + " (internal error " + internalError + ")";
    }
}
