// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// The template coder.
package com.morpho.morphosmart.sdk;

public enum Coder {
    MORPHO_DEFAULT_CODER
}
