// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// A field of the sensor's user database: its name, its largest value and who may read it.
package com.morpho.morphosmart.sdk;

public class MorphoField {
    private String name;
    private int maxSize;
    private FieldAttribute fieldAttribute;

    public void setName(String name) {
        this.name = name;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    int getMaxSize() {
        return maxSize;
    }

    public void setFieldAttribute(FieldAttribute fieldAttribute) {
        this.fieldAttribute = fieldAttribute;
    }
}
