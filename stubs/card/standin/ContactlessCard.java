package standin;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for a contactless smartcard (a GlobalPlatform card, a device): applets by AID with
 * their data records, one key set (encryption key and MAC key, 16 bytes each) and the CPLC.
 * It answers SELECT, INITIALIZE UPDATE and EXTERNAL AUTHENTICATE (SCP02), GET DATA of the CPLC
 * from the card manager, and READ (CLA 80, INS B0, P1 record, P2 chunk of Le bytes) of the
 * selected applet's records once authenticated; a chunk past a record's end is "record not
 * found" (6A83). Anything else gets an error status word.
 */
public class ContactlessCard {

    static final byte[] CARD_MANAGER = hex("A000000003000000");

    private final byte[] cplc;
    private final byte[] encKey;
    private final byte[] macKey;
    private final int keyVersion;
    private final Map<String, List<byte[]>> applets = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private String selected;
    private boolean authenticated;
    private int sequence;
    private byte[] sessionEnc;
    private byte[] hostChallenge;
    private byte[] cardChallenge;

    /** @param keySet the encryption key followed by the MAC key. */
    public ContactlessCard(byte[] cplc, byte[] keySet, int keyVersion) {
        this.cplc = cplc;
        this.encKey = Arrays.copyOfRange(keySet, 0, 16);
        this.macKey = Arrays.copyOfRange(keySet, 16, 32);
        this.keyVersion = keyVersion;
    }

    public ContactlessCard applet(String aidHex, byte[]... records) {
        applets.put(aidHex.toUpperCase(), Arrays.asList(records));
        return this;
    }

    public synchronized byte[] transceive(byte[] apdu) {
        try {
            return answer(apdu);
        } catch (GeneralSecurityException | RuntimeException e) {
            return sw(0x6F00);
        }
    }

    private byte[] answer(byte[] apdu) throws GeneralSecurityException {
        int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        int lc = apdu.length > 4 ? apdu[4] & 0xFF : 0;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + lc) : new byte[0];
        if (cla == 0x00 && ins == 0xA4 && p1 == 0x04) {
            return select(data);
        }
        if (cla == 0x80 && ins == 0xCA && p1 == 0x9F && p2 == 0x7F && apdu.length == 5 && "".equals(selected)) {
            return concat(hex("9F7F"), new byte[]{(byte) cplc.length}, cplc, sw(0x9000));
        }
        if (cla == 0x80 && ins == 0x50 && lc == 8 && selected != null) {
            return initialiseUpdate(p1, data);
        }
        if (cla == 0x84 && ins == 0x82 && lc == 16 && sessionEnc != null) {
            return externalAuthenticate(apdu, data);
        }
        if (cla == 0x80 && ins == 0xB0 && apdu.length == 5 && applets.containsKey(selected)) {
            return read(p1, p2, lc == 0 ? 256 : lc);
        }
        return sw(0x6D00);
    }

    private byte[] select(byte[] aid) throws GeneralSecurityException {
        String name = hexOf(aid);
        authenticated = false;
        sessionEnc = null;
        if (aid.length == 0 || Arrays.equals(aid, CARD_MANAGER)) {
            selected = "";
            return sw(0x9000);
        }
        if (!applets.containsKey(name)) {
            selected = null;
            return sw(0x6A82);
        }
        selected = name;
        // The applet answers with a checksum of its data.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] record : applets.get(name)) {
            all.write(record, 0, record.length);
        }
        byte[] checksum = MessageDigest.getInstance("SHA-1").digest(all.toByteArray());
        return concat(Arrays.copyOf(checksum, 8), sw(0x9000));
    }

    private byte[] initialiseUpdate(int version, byte[] challenge) throws GeneralSecurityException {
        if (version != 0 && version != keyVersion) {
            return sw(0x6A88);
        }
        sequence = (sequence + 1) & 0xFFFF;
        hostChallenge = challenge;
        cardChallenge = new byte[6];
        random.nextBytes(cardChallenge);
        sessionEnc = sessionKey(encKey, 0x82);
        byte[] cryptogram = cryptogram(hostChallenge, seq(), cardChallenge);
        return concat(Arrays.copyOfRange(cplc, 10, 20), new byte[]{(byte) keyVersion, 0x02}, seq(), cardChallenge,
                cryptogram, sw(0x9000));
    }

    /**
     * P1, the security level, is never read. A GlobalPlatform SCP02 card that is asked for C-MAC
     * here then rejects later commands that carry no valid MAC. This stub instead serves READ to
     * any plain APDU once authenticated.
     */
    private byte[] externalAuthenticate(byte[] apdu, byte[] data) throws GeneralSecurityException {
        byte[] hostCryptogram = cryptogram(seq(), cardChallenge, hostChallenge);
        byte[] mac = mac(sessionKey(macKey, 0x01), Arrays.copyOf(apdu, 13));
        sessionEnc = null;
        authenticated = Arrays.equals(hostCryptogram, Arrays.copyOf(data, 8))
                && Arrays.equals(mac, Arrays.copyOfRange(data, 8, 16));
        return sw(authenticated ? 0x9000 : 0x6300);
    }

    private byte[] read(int record, int chunk, int le) {
        if (!authenticated) {
            return sw(0x6982);
        }
        List<byte[]> records = applets.get(selected);
        int offset = chunk * le;
        if (record >= records.size() || offset >= records.get(record).length) {
            return sw(0x6A83);
        }
        byte[] bytes = records.get(record);
        return concat(Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + le)), sw(0x9000));
    }

    private byte[] seq() {
        return new byte[]{(byte) (sequence >> 8), (byte) sequence};
    }

    private byte[] sessionKey(byte[] key, int constant) throws GeneralSecurityException {
        byte[] derivation = new byte[16];
        derivation[0] = 0x01;
        derivation[1] = (byte) constant;
        System.arraycopy(seq(), 0, derivation, 2, 2);
        return tripleDes(key, derivation);
    }

    /** The last block of the triple DES chain of the three parts with padding, under the session encryption key. */
    private byte[] cryptogram(byte[] a, byte[] b, byte[] c) throws GeneralSecurityException {
        byte[] out = tripleDes(sessionEnc, concat(a, b, c, hex("8000000000000000")));
        return Arrays.copyOfRange(out, 16, 24);
    }

    /** ISO 9797-1 MAC algorithm 3 with padding method 2 and a zero ICV. */
    private static byte[] mac(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] padded = Arrays.copyOf(concat(data, new byte[]{(byte) 0x80}), (data.length / 8 + 1) * 8);
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
        byte[] block = new byte[8];
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++) {
                block[j] ^= padded[i + j];
            }
            block = i + 8 < padded.length ? des.doFinal(block) : tripleDes(key, block);
        }
        return block;
    }

    /** Triple DES (K1,K2,K1) in CBC mode with a zero ICV. */
    private static byte[] tripleDes(byte[] key16, byte[] data) throws GeneralSecurityException {
        byte[] key = concat(key16, Arrays.copyOf(key16, 8));
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    private static byte[] sw(int word) {
        return new byte[]{(byte) (word >> 8), (byte) word};
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static String hexOf(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
