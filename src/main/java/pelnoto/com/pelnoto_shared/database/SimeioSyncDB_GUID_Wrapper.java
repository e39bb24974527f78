package pelnoto.com.pelnoto_shared.database;

/**
 * Holds a GUID column's 16 bytes, as CursorHelper reads them.
 */
public class SimeioSyncDB_GUID_Wrapper {
    private byte[] byteGUID;

    public byte[] getByteGUID() {
        return byteGUID;
    }

    public void setByteGUID(byte[] byteGUID) {
        this.byteGUID = byteGUID;
    }
}
