// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// Whether latent prints are refused.
package com.morpho.morphosmart.sdk;

public enum LatentDetection {
    LATENT_DETECT_ENABLE, LATENT_DETECT_DISABLE
}
