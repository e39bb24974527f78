// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// What a database deletion removes: the base itself or its records.
package com.morpho.morphosmart.sdk;

public enum MorphoTypeDeletion {
    MORPHO_DESTROY_BASE, MORPHO_ERASE_BASE
}
