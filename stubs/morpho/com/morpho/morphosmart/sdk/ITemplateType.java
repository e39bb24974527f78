// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// A kind of template, named by the extension (with its dot) of the files that hold one.
package com.morpho.morphosmart.sdk;

public interface ITemplateType {
    String getExtension();
}
