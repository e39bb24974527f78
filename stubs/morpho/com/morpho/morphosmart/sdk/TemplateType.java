// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// The fingerprint template kinds; MORPHO_NO_PK_FP is none.
package com.morpho.morphosmart.sdk;

public enum TemplateType implements ITemplateType {
    MORPHO_PK_COMP(".pkc"), MORPHO_PK_ISO_FMR(".iso-fmr"), MORPHO_NO_PK_FP("");

    private final String extension;

    TemplateType(String extension) {
        this.extension = extension;
    }

    @Override
    public String getExtension() {
        return extension;
    }
}
