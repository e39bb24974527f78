// Stand-in for the MorphoSmart device SDK's Template (a device SDK that no registry serves):
// a fingerprint template's bytes.
package com.morpho.morphosmart.sdk;

public class Template {
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
