/*
 * Wraps an IsoDep connection to a contactless card: callers connect, optionally select an applet
 * or authenticate, exchange APDU commands, then close. Each command is built by
 * SmartCardCommandFactory or parsed from hex, sent through the shared _smartCard, and judged by
 * its two trailing status bytes, where 90 00 means success. authenticate runs two steps: it sends
 * a random host challenge, checks the card's cryptogram against one computed with a session key
 * derived from encKey, then sends stage 2. getSerialNumber takes fixed hex ranges from the CPLC
 * data that getCPLC reads after selecting the card manager.
 */
package uk.co.ixtetix.android.smartcard.sdk.nfc;

import android.nfc.tech.IsoDep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.des.TripleDES;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardHandlerException;
import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;

/**
 * Handles the communication with the smartcard, such as sending APDU commands.
 */
public class SmartcardHandler {

    private final String logTag = "";

    /**
     * The tag connection used by every method. It may be null after construction, but only close
     * checks for that, so the other methods expect a card to be present.
     */
    protected IsoDep _smartCard;

    public SmartcardHandler(IsoDep smartcard) {
        this._smartCard = smartcard;
        if (smartcard != null) {
            // The timeout is in milliseconds, so each transceive may wait up to 15 seconds for the
            // card to answer.
            smartcard.setTimeout(15000);
        }
    }

    /**
     * Returns the payload of a successful response with its two status bytes removed. A failing
     * response, or one holding only a status word, gives null. For example, 5 bytes ending in 90
     * 00 give the first 3.
     */
    private byte[] getResponseData(byte[] response) {

        if (response == null || response.length <= 2) {
            return null;
        }

        if (!isResponseSuccess(response)) {
            return null;
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(response.length - 2);

        byteArrayOutputStream.write(response, 0, response.length - 2);

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Authenticate access to the loaded smartcard.
     *
     * @param encKey The encryption key to use.
     * @param macKey The MAC key to use.
     * @return true if authentication was a success.
     */
    public boolean authenticate(byte[] encKey, byte[] macKey) throws SmartcardHandlerException {
        Timber.tag(logTag).d("auth started...");

        // Returns false without sending anything when the card is not connected.
        if (!_smartCard.isConnected()) {
            return false;
        }

        // Eight random bytes from SecureRandom form the host challenge. The same array is mixed
        // into the expected card cryptogram and passed to stage 2, so it must stay unchanged
        // between the two steps.
        byte[] hostChallenge = new byte[8];
        SecureRandom r = new SecureRandom();
        r.nextBytes(hostChallenge);

        byte[] response;

        try {

            SmartCardCommand initUpdateCommand = SmartCardCommandFactory.initialiseUpdate(hostChallenge);
            Timber.tag(logTag).d("send init_update command");
            response = _smartCard.transceive(initUpdateCommand.GetCommand());

        } catch (IOException e) {
            throw new SmartcardHandlerException("Exception performing init update.", e);
        }

        // If the initialise-update reply is not a success, both stages below are skipped, and the
        // method returns false for that reply.
        if (isResponseSuccess(response)) {

            try {
                Timber.tag(logTag).d("process card challenge...");

                // The reply is split at fixed offsets: bytes 0-9 key data, 10-11 key info, 12-13
                // sequence counter, 14-19 card random and 20-27 card cryptogram. A reply with
                // fewer than 28 data bytes makes arraycopy throw, and the catch below reports that
                // as a stage 1 error.
                byte[] keyData = new byte[10];
                byte[] keyInfo = new byte[2];
                byte[] sequenceCounter = new byte[2];
                byte[] ccRandom = new byte[6];
                byte[] cardCryptogram = new byte[8];

                System.arraycopy(response, 0, keyData, 0, 10);
                System.arraycopy(response, 10, keyInfo, 0, 2);
                System.arraycopy(response, 12, sequenceCounter, 0, 2);
                System.arraycopy(response, 14, ccRandom, 0, 6);
                System.arraycopy(response, 20, cardCryptogram, 0, 8);

                byte[] onePadding = new byte[]{(byte) 0x80, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};

                // The 24 input bytes are the host challenge (0-7), the sequence counter (8-9), the
                // card random (10-15), and an 8-byte block of 0x80 followed by zeros (16-23).
                byte[] inputData = new byte[24];

                System.arraycopy(hostChallenge, 0, inputData, 0, 8);
                System.arraycopy(sequenceCounter, 0, inputData, 8, 2);
                System.arraycopy(ccRandom, 0, inputData, 10, 6);
                System.arraycopy(onePadding, 0, inputData, 16, 8);

                // buildSessionEncKey reads the same sequence counter (bytes 12-13) from the raw
                // response, so the key and the input data agree.
                byte[] sessionEncKey = buildSessionEncKey(response, encKey);
                byte[] ICV = new byte[]{0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};

                // With a zero ICV, the last 8 bytes of the 24-byte output (offset 16) are taken as
                // the cryptogram the card should have produced. Any difference ends authentication
                // with an exception.
                byte[] result = TripleDES.encrypt(inputData, sessionEncKey, ICV);
                byte[] ccInCard = new byte[8];
                System.arraycopy(result, 16, ccInCard, 0, 8);

                if (!Arrays.equals(cardCryptogram, ccInCard)) {
                    throw new SmartcardHandlerException("Cryptogram mismatch.");
                }

            } catch (Exception e) {
                // This catch also wraps the mismatch exception thrown just above, so callers see
                // the mismatch as the cause of a stage 1 error.
                throw new SmartcardHandlerException("Error Authentication Stage 1.", e);
            }

            try {
                Timber.tag(logTag).d("auth stage 2 - return challenge");

                // Stage 2 is built from the original host challenge and the init-update response.
                // response is then overwritten with the card's answer, so the final status check
                // reflects stage 2.
                SmartCardCommand authStage2Command = SmartCardCommandFactory.authenticationStage2(hostChallenge, response, encKey, macKey);
                response = _smartCard.transceive(authStage2Command.GetCommand());

            } catch (IOException e) {
                throw new SmartcardHandlerException("Error Authentication Stage 2.", e);
            }

        }

        Timber.tag(logTag).d("auth complete");
        // True only when the last reply received, from stage 2 or from a failed init update, ends
        // in 90 00.
        return isResponseSuccess(response);

    }

    /**
     * Formats bytes as space-separated, two-digit lowercase hex. Negative bytes widen to eight hex
     * digits, and removing "ffffff" leaves the low two: -2 gives "fffffffe" and then "fe". 10
     * gives "a", padded to "0a". So {10, -2} becomes "0a fe".
     */
    public String bytesToString(byte[] data) {

        String s = "";

        for (int i = 0; i < data.length; i++) {

            String s2 = Integer.toHexString(Integer.valueOf(data[i] + ""));

            s2 = s2.replace("ffffff", "");

            if (s2.length() == 1) {
                s2 = "0" + s2;
            }

            if (s.length() != 0) s += " ";

            s += s2;

        }

        return s;
    }

    /**
     * Once all data operations are complete, the card connection should be closed.
     */
    public void close() {
        // An IOException from closing is swallowed, so close never throws it. A null card is
        // skipped.
        try {
            if (_smartCard != null) {
                Timber.tag(logTag).d("NFC::close");
                _smartCard.close();
            }
        } catch (IOException ioEx) {
            // nothing to do here.
        }
    }

    /**
     * Connects to the smartcard
     *
     * @return true if successful
     */
    public boolean connect() throws SmartcardHandlerException {
        try {
            Timber.tag(logTag).d("NFC::connect");

            // Connects only when not already connected, so repeated calls do not reconnect. The
            // returned flag re-reads the state after the attempt.
            if (!_smartCard.isConnected()) {
                _smartCard.connect();
            }
        } catch (Exception e) {
            throw new SmartcardHandlerException("Unable to connect to the smartcard.", e);
        }
        return _smartCard.isConnected();
    }

    /**
     * Get the ATR (Answer To Reset) of the smartcard.
     *
     * @return The ATR of the smartcard.
     */
    public byte[] getATR() throws SmartcardHandlerException {
        try {
            Timber.tag(logTag).d("NFC::getHistoricalBytes");

            // The result is 0x81 followed by the card's historical bytes: historical bytes {0x01,
            // 0x02} give {0x81, 0x01, 0x02}. Any exception here is wrapped in
            // SmartcardHandlerException.
            byte[] historicalBytes = _smartCard.getHistoricalBytes();
            byte[] atr = new byte[historicalBytes.length + 1];
            atr[0] = (byte) 0x81;
            System.arraycopy(historicalBytes, 0, atr, 1, historicalBytes.length);
            return atr;
        } catch (Exception e) {
            throw new SmartcardHandlerException("Unable to get the cards historical (ATR) bytes.", e);
        }
    }

    /**
     * Sends a select for the given AID and returns the card's whole reply, status bytes included.
     * It returns null when the status is not 90 00, and throws when the card is not connected or
     * on an I/O error.
     */
    public byte[] getAppletChecksum(byte[] aid) throws SmartcardHandlerException {

        if (!_smartCard.isConnected()) {
            throw new SmartcardHandlerException("Unable to select applet because smartcard is not connected.");
        }

        try {
            SmartCardCommand selectAppletCommand = SmartCardCommandFactory.selectApplet(aid);
            byte[] scc = selectAppletCommand.GetCommand();
            Timber.tag(logTag).d("NFC_APDU::selectApplet = [%s]", Arrays.toString(scc));

            byte[] response = _smartCard.transceive(scc);

            if (!isResponseSuccess(response)) {
                Timber.tag(logTag).d("NFC_APDU::selectAppletResponse was unsuccessful");
                return null;
            }
            Timber.tag(logTag).d("NFC_APDU::selectAppletResponse = [%s]", Arrays.toString(response));

            return response;
        } catch (IOException e) {
            throw new SmartcardHandlerException("Unexpected error selecting applet.", e);
        }
    }

    /**
     * Selects the card manager and, only if that succeeds, sends the read-CPLC command. The full
     * CPLC reply is returned with its status bytes. Null means the card is not connected or either
     * step failed.
     */
    public byte[] getCPLC() throws SmartcardHandlerException {
        if (!_smartCard.isConnected())
            return null;

        byte[] result = null;

        try {
            SmartCardCommand selectCardManagerCommand = SmartCardCommandFactory.selectCardManager();
            byte[] scc = selectCardManagerCommand.GetCommand();
            Timber.tag(logTag).d("NFC_APDU::selectCardManager = [%s]", Arrays.toString(scc));
            byte[] commandResponse = _smartCard.transceive(scc);

            if (isResponseSuccess(commandResponse)) {
                SmartCardCommand readCPLCCommand = SmartCardCommandFactory.readCPLC();
                byte[] cplcResponse = _smartCard.transceive(readCPLCCommand.GetCommand());
                if (isResponseSuccess(cplcResponse))
                    result = cplcResponse;
            }
        } catch (IOException e) {
            throw new SmartcardHandlerException("Error reading CPLC", e);
        }

        return result;
    }

    /**
     * Unlike getATR, this asks the card with an APDU and returns only the reply's data bytes. A
     * failing reply, or one with no data, gives null.
     */
    public byte[] getHistoricalBytesUsingAPDU() throws SmartcardHandlerException {
        if (!_smartCard.isConnected()) {
            throw new SmartcardHandlerException("Unable to get ATR because smartcard is not connected.");
        }

        byte[] response;

        try {
            SmartCardCommand getHistoricalBytesCommand = SmartCardCommandFactory.getHistoricBytes();
            byte[] scc = getHistoricalBytesCommand.GetCommand();
            response = _smartCard.transceive(scc);
        } catch (IOException e) {
            throw new SmartcardHandlerException("Unexpected error selecting applet.", e);
        }

        return getResponseData(response);
    }

    public String getSerialNumber() throws SmartcardHandlerException {
        // Each byte takes two hex characters. Characters 6-13 are bytes 3-6, 26-45 are bytes
        // 13-22, and 62-65 are bytes 31-32 of the CPLC reply, giving a 32-character serial. At
        // least 33 bytes are needed, which the code checks as 66 hex characters.
        byte[] cplc = getCPLC();
        if (cplc == null) {
            return null;
        }
        String hex = bytesToString(cplc);
        hex = hex.replace(" ", "");
        if (hex.length() < 66) {
            return null;
        }

        return hex.substring(6, 14) + hex.substring(26, 46) + hex.substring(62, 66);
    }

    /**
     * Returns true if we are connected to the smartcard.
     *
     * @return The connection status.
     */
    public boolean isConnected() throws SmartcardHandlerException {
        try {
            Timber.tag(logTag).d("NFC::isConnected");
            return _smartCard.isConnected();
        } catch (Exception e) {
            throw new SmartcardHandlerException("Error getting smartcard connected status.", e);
        }
    }

    /**
     * Treats a reply ending in 6A 83 or 6A 88 as the end of the records. Null, or fewer than 2
     * bytes, gives false. Status bytes are compared as Arrays.toString text, for example "[106,
     * -125]" for 6A 83.
     */
    protected boolean isResponseRecordNotFound(byte[] response) throws SmartcardHandlerException {
        if (response == null || response.length < 2) {
            return false;
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(2);
        byteArrayOutputStream.write(new byte[]{response[response.length - 2], response[response.length - 1]}, 0, 2);

        String code = Arrays.toString(byteArrayOutputStream.toByteArray());
        String recordNotFound = Arrays.toString(new byte[]{(byte) 0x6A, (byte) 0x83});
        String recordNotFound2 = Arrays.toString(new byte[]{(byte) 0x6A, (byte) 0x88});

        return code.equals(recordNotFound) || code.equals(recordNotFound2);
    }

    /**
     * Success means the last two bytes are 90 00, compared as Arrays.toString text ("[-112, 0]").
     * Any data before them is ignored. Every non-null response is logged in full.
     */
    protected boolean isResponseSuccess(byte[] response) {

        if (response == null) {
            return false;
        }

        Timber.tag(logTag).d("NFC_response - [%s]", Arrays.toString(response));

        if (response.length < 2) {
            return false;
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(2);
        byteArrayOutputStream.write(new byte[]{response[response.length - 2], response[response.length - 1]}, 0, 2);

        String code = Arrays.toString(byteArrayOutputStream.toByteArray());
        String successful = Arrays.toString(new byte[]{(byte) 0x90, 0x00});

        return code.equals(successful);
    }

    /**
     * Returns false when the card is not connected, and otherwise returns true or throws. A
     * non-success status throws inside the try, and the catch wraps it again, so the caller gets a
     * nested SmartcardHandlerException.
     */
    public boolean resetCard() throws SmartcardHandlerException {
        if (_smartCard.isConnected()) {
            try {
                SmartCardCommand resetCardCommand = SmartCardCommandFactory.resetCard();
                byte[] scc = resetCardCommand.GetCommand();
                Timber.tag(logTag).d("NFC_APDU::resetCard = [%s]", Arrays.toString(scc));
                byte[] response = _smartCard.transceive(scc);
                boolean success = isResponseSuccess(response);
                if (!success) {
                    throw new SmartcardHandlerException("Error resetting SmartCard", null);
                }
                return success;
            } catch (Exception e) {
                throw new SmartcardHandlerException("Error resetting SmartCard", e);
            }
        }
        return false;
    }

    /**
     * True when the select reply ends in 90 00. The reply itself is discarded.
     */
    public boolean selectApplet(byte[] aid) throws SmartcardHandlerException {
        byte[] checksum = getAppletChecksum(aid);

        return checksum != null;
    }

    /**
     * Sends each hex-encoded command in order and joins the data bytes of every reply, with status
     * words removed. With checkResponseData, a record-not-found status or a status-only reply ends
     * the loop early and keeps the data gathered so far. Without it, a not-found status throws and
     * a status-only reply adds nothing. Any other failing status throws.
     */
    public byte[] sendReadDataAPDUs(String[] commands, boolean checkResponseData) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(2048);

        for (String apdu : commands) {
            byte[] apduCommand = ByteUtils.hexStringToByteArray(apdu);

            Timber.tag(logTag).d("NFC_APDU::readData = [%s]", Arrays.toString(apduCommand));

            // No connection check is made here, and an IOException from the card passes to the
            // caller.
            byte[] apduCommandResponse = _smartCard.transceive(apduCommand);

            // This check must come before the success check, because 6A 83 or 6A 88 would
            // otherwise be reported as a read error.
            if (checkResponseData && isResponseRecordNotFound(apduCommandResponse)) {
                // this is expected - this is the end of the record
                break;
            }

            if (!isResponseSuccess(apduCommandResponse)) {
                throw new SmartcardHandlerException("Error reading a card data block.", null);
            }

            if (checkResponseData && apduCommandResponse.length == 2) {
                Timber.tag(logTag).d("Received 0 bytes - terminating APDU loop.");
                break;
            }

            Timber.tag(logTag).d("Received [%s] bytes of data from APDU.", apduCommandResponse.length - 2);

            if (apduCommandResponse.length > 2) {
                byteArrayOutputStream.write(apduCommandResponse, 0, apduCommandResponse.length - 2);
            }
        }

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Sends an APDU command and returns the response.
     *
     * @param apduCommand The APDU command to send.
     * @return The response received from SmartCard, or null on failure.
     */
    public byte[] transceive(byte[] apduCommand) {

        // Returns null for a null command, a disconnected card or an I/O error, so the result
        // alone does not tell these cases apart.
        if (apduCommand == null || !_smartCard.isConnected()) {
            return null;
        }

        try {
            Timber.tag(logTag).d("", Arrays.toString(apduCommand));
            return _smartCard.transceive(apduCommand);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Derives the 24-byte session encryption key. It builds 16 bytes of derivation data (two fixed
     * bytes, the sequence counter from response bytes 12-13, then zeros) and encrypts them with
     * encKey and a zero ICV.
     */
    private byte[] buildSessionEncKey(byte[] response, byte[] encKey) throws SmartcardHandlerException {

        byte[] derivationData = new byte[16];

        derivationData[0] = 0x01;
        derivationData[1] = (byte) 0x82;

        byte[] sequenceBuffer = new byte[2];
        System.arraycopy(response, 12, sequenceBuffer, 0, 2);

        System.arraycopy(sequenceBuffer, 0, derivationData, 2, 2);

        for (int x = 4; x < 16; x++) {
            derivationData[x] = 0x00;
        }

        byte[] encData = null;

        try {
            encData = TripleDES.encrypt(derivationData, encKey, new byte[]{0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
        } catch (Exception e) {
            throw new SmartcardHandlerException("Error encrypting the host cryptogram.", e);
        }

        // The first 16 encrypted bytes fill positions 0-15, and their first 8 are repeated at
        // 16-23, so the key's third 8-byte part equals its first.
        byte[] sessionEncKey = new byte[24];
        System.arraycopy(encData, 0, sessionEncKey, 0, 16);
        System.arraycopy(encData, 0, sessionEncKey, 16, 8);

        return sessionEncKey;
    }
}
