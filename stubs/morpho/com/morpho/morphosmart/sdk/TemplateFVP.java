// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// A finger vein template's bytes and its kind.
package com.morpho.morphosmart.sdk;

public class TemplateFVP {
    private byte[] data;
    private TemplateFVPType templateFVPType;

    public void setData(byte[] data) {
        this.data = data;
    }

    byte[] getData() {
        return data;
    }

    public void setTemplateFVPType(TemplateFVPType templateFVPType) {
        this.templateFVPType = templateFVPType;
    }
}
