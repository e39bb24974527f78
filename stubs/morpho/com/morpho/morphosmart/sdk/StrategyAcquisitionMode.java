// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// The acquisition strategy of the sensor.
package com.morpho.morphosmart.sdk;

public enum StrategyAcquisitionMode {
    MORPHO_STANDARD_ACQUISITION_MODE
}
