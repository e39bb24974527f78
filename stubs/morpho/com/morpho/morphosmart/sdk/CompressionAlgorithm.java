// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// How a captured image is compressed.
package com.morpho.morphosmart.sdk;

public enum CompressionAlgorithm {
    MORPHO_NO_COMPRESS
}
