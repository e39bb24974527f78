// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// An out-parameter holding one int.
package com.morpho.morphosmart.sdk;

public class CustomInteger {
    private int value;

    public int getValueOf() {
        return value;
    }

    void setValueOf(int value) {
        this.value = value;
    }
}
