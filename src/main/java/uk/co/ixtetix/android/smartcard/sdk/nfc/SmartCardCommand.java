package uk.co.ixtetix.android.smartcard.sdk.nfc;

import java.io.ByteArrayOutputStream;

/**
 * One APDU command for the card: header, optional data (Lc and the bytes) and optional Le.
 */
public class SmartCardCommand {

    private final byte[] command;

    /**
     * @param data the command data, or null for none.
     * @param le   the expected response length (0 asks for up to 256 bytes), or null for none.
     */
    public SmartCardCommand(int cla, int ins, int p1, int p2, byte[] data, Integer le) {
        ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        apdu.write(cla);
        apdu.write(ins);
        apdu.write(p1);
        apdu.write(p2);
        if (data != null) {
            apdu.write(data.length);
            apdu.write(data, 0, data.length);
        }
        if (le != null) {
            apdu.write(le);
        }
        this.command = apdu.toByteArray();
    }

    public byte[] GetCommand() {
        return command;
    }
}
