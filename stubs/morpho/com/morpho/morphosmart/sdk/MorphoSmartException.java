// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// The SDK's checked exception.
package com.morpho.morphosmart.sdk;

public class MorphoSmartException extends Exception {
    public MorphoSmartException(String message) {
        super(message);
    }
}
