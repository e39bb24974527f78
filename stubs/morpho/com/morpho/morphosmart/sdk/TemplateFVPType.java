// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// The finger vein template kinds; MORPHO_NO_PK_FVP is none.
package com.morpho.morphosmart.sdk;

public enum TemplateFVPType implements ITemplateType {
    MORPHO_PK_FVP(".fvp"), MORPHO_NO_PK_FVP("");

    private final String extension;

    TemplateFVPType(String extension) {
        this.extension = extension;
    }

    @Override
    public String getExtension() {
        return extension;
    }
}
