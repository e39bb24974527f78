package pelnoto.com.pelnoto_shared.error_codes;

/**
 * The text of a sensor's return code, for DBSensor's messages. The device SDK holds the table.
 */
public class ErrorCodes {
    public static String getError(int errorCode, int internalError) {
        return com.morpho.morphosmart.sdk.ErrorCodes.getError(errorCode, internalError);
    }
}
