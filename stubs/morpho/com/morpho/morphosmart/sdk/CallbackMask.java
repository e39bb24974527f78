// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// The kinds of message a command reports through its Observer, as bits of a mask.
package com.morpho.morphosmart.sdk;

public enum CallbackMask {
    MORPHO_CALLBACK_COMMAND_CMD(1), MORPHO_CALLBACK_IMAGE_CMD(2), MORPHO_CALLBACK_CODEQUALITY(4),
    MORPHO_CALLBACK_DETECTQUALITY(8);

    private final int value;

    CallbackMask(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
