package uk.co.ixtetix.android.smartcard.sdk.nfc;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import uk.co.ixtetix.android.smartcard.sdk.des.TripleDES;

/**
 * Builds the APDU commands that SmartcardHandler sends: ISO 7816 selects and GlobalPlatform
 * (SCP02) commands for the card manager and the secure channel.
 */
public class SmartCardCommandFactory {

    /** The card manager (issuer security domain) of a GlobalPlatform card. */
    private static final byte[] CARD_MANAGER_AID = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00};

    private static final byte[] ICV = new byte[8];

    public static SmartCardCommand selectApplet(byte[] aid) {
        return new SmartCardCommand(0x00, 0xA4, 0x04, 0x00, aid, 0x00);
    }

    public static SmartCardCommand selectCardManager() {
        return selectApplet(CARD_MANAGER_AID);
    }

    /** GET DATA of the Card Production Life Cycle data (tag 9F7F). */
    public static SmartCardCommand readCPLC() {
        return new SmartCardCommand(0x80, 0xCA, 0x9F, 0x7F, null, 0x00);
    }

    /** GET DATA of the historical bytes (tag 5F52). */
    public static SmartCardCommand getHistoricBytes() {
        return new SmartCardCommand(0x00, 0xCA, 0x5F, 0x52, null, 0x00);
    }

    /** A select without an AID, which returns the card to its default selection. */
    public static SmartCardCommand resetCard() {
        return new SmartCardCommand(0x00, 0xA4, 0x04, 0x00, null, 0x00);
    }

    /** INITIALIZE UPDATE with the host challenge, for any key version on the card. */
    public static SmartCardCommand initialiseUpdate(byte[] hostChallenge) {
        return new SmartCardCommand(0x80, 0x50, 0x00, 0x00, hostChallenge, 0x00);
    }

    /**
     * EXTERNAL AUTHENTICATE: the host cryptogram over the card's sequence counter and challenge
     * (bytes 12-19 of the INITIALIZE UPDATE response) and the host challenge, made with the session
     * encryption key, followed by the command's C-MAC made with the session MAC key.
     *
     * @param encKey the static encryption key as 24 bytes (K1,K2,K1).
     * @param macKey the static MAC key as 24 bytes (K1,K2,K1).
     */
    public static SmartCardCommand authenticationStage2(byte[] hostChallenge, byte[] initUpdateResponse, byte[] encKey, byte[] macKey) {
        byte[] sequence = Arrays.copyOfRange(initUpdateResponse, 12, 14);
        try {
            byte[] sessionEnc = sessionKey(encKey, 0x82, sequence);
            byte[] input = new byte[24];
            System.arraycopy(initUpdateResponse, 12, input, 0, 8);
            System.arraycopy(hostChallenge, 0, input, 8, 8);
            input[16] = (byte) 0x80;
            byte[] hostCryptogram = Arrays.copyOfRange(TripleDES.encrypt(input, sessionEnc, ICV), 16, 24);

            // The C-MAC covers the header (Lc counting the MAC too) and the host cryptogram.
            byte[] data = new byte[16];
            byte[] macInput = {(byte) 0x84, (byte) 0x82, 0x00, 0x00, 0x10, 0, 0, 0, 0, 0, 0, 0, 0};
            System.arraycopy(hostCryptogram, 0, data, 0, 8);
            System.arraycopy(hostCryptogram, 0, macInput, 5, 8);
            System.arraycopy(retailMac(sessionKey(macKey, 0x01, sequence), macInput), 0, data, 8, 8);
            return new SmartCardCommand(0x84, 0x82, 0x00, 0x00, data, null);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to build the external authenticate command.", e);
        }
    }

    /** A session key (24 bytes) derived from a static key, the derivation constant and the sequence counter. */
    private static byte[] sessionKey(byte[] key, int constant, byte[] sequence) throws Exception {
        byte[] derivation = new byte[16];
        derivation[0] = 0x01;
        derivation[1] = (byte) constant;
        System.arraycopy(sequence, 0, derivation, 2, 2);
        byte[] session = TripleDES.encrypt(derivation, key, ICV);
        byte[] tdesKey = Arrays.copyOf(session, 24);
        System.arraycopy(session, 0, tdesKey, 16, 8);
        return tdesKey;
    }

    /** ISO 9797-1 MAC algorithm 3 (single DES chaining, triple DES on the last block), padding method 2. */
    private static byte[] retailMac(byte[] key, byte[] data) throws Exception {
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        byte[] chain = ICV;
        if (padded.length > 8) {
            Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(ICV));
            byte[] chained = des.doFinal(padded, 0, padded.length - 8);
            chain = Arrays.copyOfRange(chained, chained.length - 8, chained.length);
        }
        byte[] last = Arrays.copyOfRange(padded, padded.length - 8, padded.length);
        for (int i = 0; i < 8; i++) {
            last[i] ^= chain[i];
        }
        return TripleDES.encrypt(last, key, ICV);
    }
}
