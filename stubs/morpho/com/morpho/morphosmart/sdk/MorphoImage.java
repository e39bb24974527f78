// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// A gray image, one byte a pixel, row by row. A live frame is the same image behind a 12-byte
// header: the number of rows and of columns as two big-endian ints, then 4 zero bytes.
package com.morpho.morphosmart.sdk;

import java.nio.ByteBuffer;

public class MorphoImage {
    static final int LIVE_HEADER_SIZE = 12;

    private final MorphoImageHeader header;
    private final byte[] image;

    MorphoImage(int nbRow, int nbColumn, byte[] image) {
        this.header = new MorphoImageHeader(nbRow, nbColumn);
        this.image = image;
    }

    /** Null for a frame shorter than its header says. */
    public static MorphoImage getMorphoImageFromLive(byte[] live) {
        if (live == null || live.length < LIVE_HEADER_SIZE) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(live);
        int nbRow = buffer.getInt();
        int nbColumn = buffer.getInt();
        if (nbRow < 0 || nbColumn < 0 || (long) nbRow * nbColumn > live.length - LIVE_HEADER_SIZE) {
            return null;
        }
        byte[] image = new byte[nbRow * nbColumn];
        System.arraycopy(live, LIVE_HEADER_SIZE, image, 0, image.length);
        return new MorphoImage(nbRow, nbColumn, image);
    }

    byte[] toLive() {
        return ByteBuffer.allocate(LIVE_HEADER_SIZE + image.length)
                .putInt(header.getNbRow()).putInt(header.getNbColumn()).putInt(0).put(image).array();
    }

    public byte[] getImage() {
        return image;
    }

    public MorphoImageHeader getMorphoImageHeader() {
        return header;
    }
}
