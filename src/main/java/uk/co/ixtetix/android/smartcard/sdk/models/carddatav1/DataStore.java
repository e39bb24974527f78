/*
 * Models one applet data store: an integer ID and its raw bytes, optionally with a status block
 * unpacked into named fields. Instances sort by ascending ID.
 */
package uk.co.ixtetix.android.smartcard.sdk.models.carddatav1;

/**
 * Class to represent a dataStore for an applet.
 * Most scheme applets will have multiple data stores on an applet.
 *
 */
public class DataStore implements Comparable<DataStore> {
    public int ID;
    public byte[] Data;

    public byte BlockCount;
    public byte BlockLength;
    public byte ReadSec;
    public byte WriteSec;
    public byte UsedCount;
    public byte Status;
    public byte[] ReadCounter;
    public byte[] Checksum;
    public byte[] DataLength;
    public byte[] StatusBytes;

    /**
     * Leaves every status field at its default: zero for the single bytes, null for the arrays.
     */
    public DataStore(int ID, byte[] data){
        this.ID=ID;
        this.Data =data;
    }

    public DataStore(int ID, byte[] data, byte[] statusBytes){
        this.ID=ID;
        this.Data =data;

        // statusBytes needs at least 12 entries (indices 0 to 11) or an
        // ArrayIndexOutOfBoundsException is thrown. Six single bytes come first, then three
        // two-byte pairs, and the whole array is also kept in StatusBytes.
        this.BlockCount = statusBytes[0];
        this.BlockLength = statusBytes[1];
        this.ReadSec = statusBytes[2];
        this.WriteSec = statusBytes[3];
        this.UsedCount = statusBytes[4];
        this.Status = statusBytes[5];
        this.ReadCounter = new byte[] { statusBytes[6], statusBytes[7] };
        this.Checksum = new byte[] { statusBytes[8], statusBytes[9] };
        this.DataLength = new byte[] { statusBytes[10], statusBytes[11] };

        this.StatusBytes = statusBytes;
    }

    @Override
    public int compareTo(DataStore dataStore) {
        // sort by ID, ascending
        return this.ID-dataStore.ID;
    }
}
