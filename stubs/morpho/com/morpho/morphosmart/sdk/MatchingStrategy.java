// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// The matching strategy.
package com.morpho.morphosmart.sdk;

public enum MatchingStrategy {
    MORPHO_STANDARD_MATCHING_STRATEGY
}
