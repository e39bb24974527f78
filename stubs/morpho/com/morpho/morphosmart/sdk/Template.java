// Stand-in for the MorphoSmart device SDK's Template (a device SDK that no registry serves):
// a fingerprint template's bytes, its kind, its finger index and the quality of its image.
package com.morpho.morphosmart.sdk;

public class Template {
    private byte[] data;
    private TemplateType templateType;
    private int dataIndex;
    private int templateQuality;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }

    public int getTemplateQuality() {
        return templateQuality;
    }

    void setTemplateQuality(int templateQuality) {
        this.templateQuality = templateQuality;
    }
}
