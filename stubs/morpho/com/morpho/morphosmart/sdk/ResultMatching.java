// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// The score of a match.
package com.morpho.morphosmart.sdk;

public class ResultMatching {
    private int matchingScore;

    public int getMatchingScore() {
        return matchingScore;
    }

    void setMatchingScore(int matchingScore) {
        this.matchingScore = matchingScore;
    }
}
