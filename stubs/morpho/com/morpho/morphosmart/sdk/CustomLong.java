// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// An out-parameter holding one long.
package com.morpho.morphosmart.sdk;

public class CustomLong {
    private long value;

    public long getValueOf() {
        return value;
    }

    void setValueOf(long value) {
        this.value = value;
    }
}
