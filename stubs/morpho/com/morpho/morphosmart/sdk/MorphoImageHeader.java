// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// The size of a gray image.
package com.morpho.morphosmart.sdk;

public class MorphoImageHeader {
    private final int nbRow;
    private final int nbColumn;

    MorphoImageHeader(int nbRow, int nbColumn) {
        this.nbRow = nbRow;
        this.nbColumn = nbColumn;
    }

    public int getNbRow() {
        return nbRow;
    }

    public int getNbColumn() {
        return nbColumn;
    }
}
