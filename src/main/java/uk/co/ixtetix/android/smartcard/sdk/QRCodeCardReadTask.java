/*
 * Reads a membership card from a scanned QR string and reports the outcome through the
 * ResultDispatcher base class, with the work done on an RxJava io thread. A QR string that matches
 * any cached scheme's static regex is sent whole to the management service. Any other string is
 * parsed as a JSON header, and its payload is base64-decoded, AES-decrypted and RSA
 * signature-checked using keys from the cached scheme config. It is then time-checked and
 * submitted to the remote service, whose encrypted card data is decrypted, verified and mapped
 * into SDK card data. The shared keyMaterial field is filled by initVirtualKeys, which must run
 * before unpackQrCode and decryptCardData read it.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import uk.co.ixtetix.android.smartcard.sdk.client.GetCardDataFromReadTokenRequest;
import uk.co.ixtetix.android.smartcard.sdk.client.GetCardDataFromReadTokenResponse;
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.QRCodeJSONHeaderValues;
import uk.co.ixtetix.android.smartcard.sdk.client.QRCodeJSONValues;
import uk.co.ixtetix.android.smartcard.sdk.client.QRCodeMemberInfo;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardByQRCodeTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardByQRCodeTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SchemeInfo;
import uk.co.ixtetix.android.smartcard.sdk.common.CardDataBlock;
import uk.co.ixtetix.android.smartcard.sdk.common.helpers.DateHelpers;
import uk.co.ixtetix.android.smartcard.sdk.common.response.CardDataApplet;
import uk.co.ixtetix.android.smartcard.sdk.common.response.CardDataDataStore;
import uk.co.ixtetix.android.smartcard.sdk.common.response.CardDataResponse;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumCardReadSwipeMethod;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumHttpResponseStatus;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumQRCodeReadResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardExceptionEx;
import uk.co.ixtetix.android.smartcard.sdk.global.Constants;
import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IManagementService;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IVircardaService;
import uk.co.ixtetix.android.smartcard.sdk.models.carddatav1.AppletData;
import uk.co.ixtetix.android.smartcard.sdk.models.carddatav1.CardData;
import uk.co.ixtetix.android.smartcard.sdk.models.carddatav1.DataStore;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SchemeConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.response.LastSeenDataResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.VirtualKeyData;

/**
 * One-shot task: create it with the request params and services, then call start once; the outcome
 * arrives through postResult, postException or postError. Expected outcomes (expired, offline,
 * rejected, retry) come back as results with an enumQRCodeReadResult code, while failures become
 * exceptions that reach onError.
 */
class QRCodeCardReadTask extends ResultDispatcher<ReadCardByQRCodeTaskResult> {
    private final String tag = getClass().getSimpleName();

    /**
     * Alias passed to KeyStoreHelper.decryptData to unwrap the symmetric keys stored in the scheme
     * config.
     */
    private String keyAlias;
    IVircardaService vircardaService;
    IManagementService managementService;
    IRealmManager realmManager;
    ISmartcardClientEventHandler eventHandler;

    private Context context;
    /**
     * Per-task key state, written by initVirtualKeys and read during QR unpacking and card data
     * decryption; it is empty until initVirtualKeys succeeds.
     */
    private KeyMaterial keyMaterial = new KeyMaterial();
    ReadCardByQRCodeTaskParams params;

    /**
     * eventHandler and options go to the ResultDispatcher base; eventHandler is also kept here,
     * and the three services are the only routes to cached config and the network.
     */
    QRCodeCardReadTask(Context context,
                       String keyAlias,
                       ISmartcardClientEventHandler eventHandler,
                       ReadCardByQRCodeTaskParams params,
                       HashMap<String, String> options,
                       IRealmManager realmManager,
                       IVircardaService vircardaService,
                       IManagementService managementService) {
        super(eventHandler, options);
        this.context = context;
        this.keyAlias = keyAlias;
        this.eventHandler = eventHandler;
        this.params = params;
        this.realmManager = realmManager;
        this.vircardaService = vircardaService;
        this.managementService = managementService;
    }

    /**
     * Runs the checks in a fixed order: params present, then QR string non-empty, then the static
     * regex match, then the already-read rejection, then header parse, scheme lookup, key setup,
     * payload unpack, time window, and finally offline or server read. Input problems throw
     * SmartcardExceptionEx, while an expired or offline QR returns a result instead.
     */
    private ReadCardByQRCodeTaskResult verifyAndReadCard() throws SmartcardExceptionEx {
        reportProgress("Verifying QR code...");

        if (this.params == null) {
            throw new SmartcardExceptionEx("ReadCardByQRCodeTaskParams object is null.", enumSmartcardClientErrorType.MISSING_OR_BAD_PARAMETERS);
        }

        String qrCodeStr = this.params.qrCodeString;
        if (qrCodeStr == null || qrCodeStr.length() == 0) {
            throw new SmartcardExceptionEx("QR code is blank.", enumSmartcardClientErrorType.MISSING_OR_BAD_PARAMETERS);
        }

        // if it is a static QR code, then always fetch the QR code data from the server
        List<SchemeInfo> schemeInfoList = this.realmManager.getSchemeInfoList(true);
        // The first scheme whose regex is found anywhere in the string (find, not matches, and
        // case-insensitive) decides the route; schemes without a regex are skipped. This check
        // runs before the hasQRAlreadyBeenRead test, so static codes are still read when the app
        // says the QR was already read.
        for (SchemeInfo scheme : schemeInfoList) {
            String staticQrRegex = scheme.getStaticQRRegex();
            if (staticQrRegex != null) {
                Pattern compiledRegex = Pattern.compile(staticQrRegex, Pattern.CASE_INSENSITIVE);
                Matcher matcher = compiledRegex.matcher(qrCodeStr);
                boolean matchFound = matcher.find();
                if (matchFound) {
                    return readStaticQrCode(qrCodeStr);
                }
            }
        }

        // if App indicates that the QR has alreadyBeenRead
        // then do not allow reads of QR codes that are not static
        if (this.params.hasQRAlreadyBeenRead) {
            throw new SmartcardExceptionEx("Client requested rejection if QR code is not static.", enumSmartcardClientErrorType.QR_CODE_ALREADY_READ);
        }

        // NOT a static scheme QR
        // the header JSON carries the scheme id (si) and the encrypted payload (dt)
        QRCodeJSONHeaderValues qrCodeHeaderValues = null;
        boolean errorRes = false;
        try {
            // Non-JSON input makes Gson throw, and JSON without dt leaves dt null; both end in the
            // same QR_CODE_UNKNOWN exception.
            qrCodeHeaderValues = new Gson().fromJson(qrCodeStr, QRCodeJSONHeaderValues.class);
            if (qrCodeHeaderValues == null || qrCodeHeaderValues.dt == null)
                errorRes = true;
        } catch (Exception ex) {
            errorRes = true;
        }
        if (errorRes) {
            throw new SmartcardExceptionEx("QR code was not recognised.", enumSmartcardClientErrorType.QR_CODE_UNKNOWN);
        }

        onMessage("Decrypting QR code...");
        // The header's si is used as the cache key exactly as it appears in the QR, with no case
        // change.
        SchemeConfigDTO scheme = this.realmManager.getSchemeConfig(qrCodeHeaderValues.si);
        // using SchemeId (si), get the scheme+virtual key data from Realm
        if (scheme == null) {
            onMessage("Scheme not found in cache for this QR code.");
            throw new SmartcardExceptionEx("Unable to find a cached scheme matching this QR code.", enumSmartcardClientErrorType.QR_CODE_UNKNOWN_SCHEME);
        }
        // Must succeed before unpackQrCode, because decryption and signature checks read
        // keyMaterial.
        if (!this.initVirtualKeys(scheme)) {
            onMessage("Failed to initialise the virtual keys for QR code reading.");
            throw new SmartcardExceptionEx(String.format("Failed to initialise the virtual keys for scheme [%s].", scheme.id), enumSmartcardClientErrorType.QR_CODE_SCHEME_CONFIGURATION_ERROR);
        }

        // Either returns verified values or throws; it is marked NonNull and never returns null.
        QRCodeJSONValues qrCodeValues = unpackQrCode(qrCodeHeaderValues.dt, scheme);

        // the QR code contains the date/time in MILLIS not UTC format
        long tsMillis;
        try {
            // ts is a decimal string of epoch milliseconds; a null or non-numeric value throws
            // NumberFormatException, which is wrapped as INTERNAL_ERROR.
            tsMillis = Long.parseLong(qrCodeValues.ts);
        } catch (Exception e) {
            onMessage("Failed to initialise the virtual keys for QR code reading.");
            throw new SmartcardExceptionEx(String.format("Exception thrown when parsing the time from an unpacked QR code which has passed verification. Json str: [%s]", qrCodeValues.jsonStr), enumSmartcardClientErrorType.INTERNAL_ERROR, e);
        }

        // The freshness check is skipped entirely when the app gives no swipe time.
        if (this.params.cardReadInfo.cardReadSwipeDateTime != null) {
            long diff = this.params.cardReadInfo.cardReadSwipeDateTime.getTime() - tsMillis;
            // 5 minutes in the past or 10 minutes in the future max
            if (diff < -1 * (5 * 60 * 1000) || diff > 10 * 60 * 1000) {
                return buildErrorResult(enumQRCodeReadResult.QRCODE_EXPIRED, "QR code has expired.", qrCodeValues, qrCodeStr);
            }
        }

        // ok, valid QR data (not a static QR), proceed to read the card
        if (this.params.forceOfflineMode || Helpers.isOffline(context)) {
            reportProgress(String.format("Server verification bypassed - %s", this.params.forceOfflineMode ? "app requested offline read" : "device is offline"));
            return buildErrorResult(enumQRCodeReadResult.OFFLINE, null, qrCodeValues, qrCodeStr);
        } else {
            // scheme.id rather than si is passed on; buildCardData looks it up again in lower
            // case.
            return readCardFromServer(this.params, qrCodeValues, scheme.id);
        }
    }

    /**
     * Static codes skip decryption, signature and time checks; the raw QR string is the whole
     * request, and the server reply is mapped by resultFromLastSeen.
     */
    private ReadCardByQRCodeTaskResult readStaticQrCode(String qrCodeStr) throws SmartcardExceptionEx {

        LastSeenDataResponse staticQr = this.managementService.getStaticQRCodeData(qrCodeStr);
        return resultFromLastSeen(staticQr, qrCodeStr);
    }

    /**
     * Returns false at the first missing key type, which can leave earlier keyMaterial fields
     * already set. The two symmetric keys are unwrapped via KeyStoreHelper, and the QR IV is a
     * fixed base64 value from config. The signing key is only a public modulus and exponent, so it
     * is just base64-decoded.
     */
    public boolean initVirtualKeys(SchemeConfigDTO scheme) {

        VirtualKeyData qrCodeEncryptionKey = scheme.getVirtualKey(Constants.QR_CODE_ENC_KEY_TYPE);
        if (qrCodeEncryptionKey == null)
            return false;
        keyMaterial.qrEncryptionKey = KeyStoreHelper.decryptData(this.context, keyAlias, qrCodeEncryptionKey.key);
        keyMaterial.qrIv = ByteUtils.base64StringToByteArray(qrCodeEncryptionKey.iv);

        VirtualKeyData dataSigningKey = scheme.getVirtualKey(Constants.CARD_DATA_SIGNING_KEY_TYPE);
        if (dataSigningKey == null)
            return false;
        keyMaterial.signingModulus = ByteUtils.base64StringToByteArray(dataSigningKey.modulus);
        keyMaterial.signingExponent = ByteUtils.base64StringToByteArray(dataSigningKey.exponent);

        VirtualKeyData dataEncryptionKey = scheme.getVirtualKey(Constants.CARD_DATA_ENCRYPTION_KEY_TYPE);
        if (dataEncryptionKey == null)
            return false;
        keyMaterial.dataEncryptionKey = KeyStoreHelper.decryptData(this.context, keyAlias, dataEncryptionKey.key);

        return true;
    }

    /**
     * Returns at once. With no observeOn, publishResult and onError run on the io scheduler thread
     * that ran verifyAndReadCard.
     */
    public void start() {
        Single.fromCallable(this::verifyAndReadCard)
                .subscribeOn(Schedulers.io())
                .subscribe(this::publishResult, this::onError);

    }

    /**
     * SmartcardExceptionEx keeps its own error type when posted; any other Throwable, such as a
     * runtime exception from a service, is posted with an empty result and a generic message.
     */
    private void onError(Throwable throwable) {
        reportProgress("Error reading QR code.");
        onMessage(Helpers.getExceptionDetails(throwable));
        if (throwable instanceof SmartcardExceptionEx) {
            postException((SmartcardExceptionEx)throwable, null);
        }
        else {
            postError(new ReadCardByQRCodeTaskResult(), "Unexpected error occurred. See inner exception.", throwable);
        }
    }

    private void publishResult(ReadCardByQRCodeTaskResult result) {
        postResult(result);
    }

    @NonNull
    private QRCodeJSONValues unpackQrCode(String qrcodeData, SchemeConfigDTO scheme) throws SmartcardExceptionEx {

        String json;
        try {
            byte[] cipherData = Base64.decode(qrcodeData, Base64.DEFAULT);
            byte[] plainData = aesDecrypt(keyMaterial.qrEncryptionKey, keyMaterial.qrIv, cipherData);

            json = new String(plainData, "UTF-8");
        } catch (Exception e) {
            onMessage("Exception thrown while unpacking QR code.");
            throw new SmartcardExceptionEx("Exception error unpacking/decrypting QR code.", enumSmartcardClientErrorType.QR_CODE_UNKNOWN, e);
        }
        onMessage("Hydrate to JSON...");
        QRCodeJSONValues values;
        try {
            values = new Gson().fromJson(json, QRCodeJSONValues.class);
        } catch (Exception e) {
            onMessage("Exception thrown while hydrating QR code.");
            throw new SmartcardExceptionEx(String.format("Error hydrating QR code into JSON: [%s].", json), enumSmartcardClientErrorType.QR_CODE_UNKNOWN, e);
        }

        onMessage("Verifying card schemes token signature...");
        // A token string shorter than 38 characters is rejected before any signature work is
        // attempted.
        if (values.st.length() < 38) {
            onMessage("Bad card data token length");
            throw new SmartcardExceptionEx(String.format("Card data token has a bad length. QR code json payload [%s].", json), enumSmartcardClientErrorType.QR_CODE_UNKNOWN);
        }
        // The signature and token are the values QRCodeJSONValues extracts from st, checked
        // against the scheme's card data signing key.
        if (!verifySignature(values.getCardDataSignature(), values.getCardDataToken(), keyMaterial.signingModulus, keyMaterial.signingExponent)) {
            onMessage("Card data signature unrecognised.");
            throw new SmartcardExceptionEx(String.format("A CardReadToken from an unpacked QR code read has failed signature verification. QR code [%s]", json), enumSmartcardClientErrorType.QR_CODE_UNKNOWN);
        }

        // The decrypted JSON is kept so later errors, such as a bad ts, can quote it.
        values.jsonStr = json;
        return values;
    }

    @NonNull
    private static byte[] aesDecrypt(byte[] keyMaterial, byte[] iv, byte[] cipherData) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        IvParameterSpec algorithmParameterSpec = new IvParameterSpec(iv);
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyMaterial, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, algorithmParameterSpec);
        return cipher.doFinal(cipherData);
    }

    /**
     * Builds an RSA public key from raw modulus and exponent bytes and checks a SHA1withRSA
     * signature over the UTF-8 bytes of data. Any exception, such as bad base64, an empty modulus
     * or a bad key, yields false, so callers only ever see true or false. It is used both for the
     * QR token and for the server's decrypted card data JSON.
     */
    static boolean verifySignature(String b64Signature, String data, byte[] modulus, byte[] exponent) {
        if (b64Signature == null || data == null)
            return false;

        try {
            // Signum 1 reads the bytes as an unsigned big-endian number, so a modulus whose first
            // byte has its high bit set is not taken as negative.
            BigInteger bigModulus = new BigInteger(1, modulus);
            BigInteger bigExponent = new BigInteger(1, exponent);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(bigModulus, bigExponent));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(b64Signature, Base64.DEFAULT));

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Maps the static QR reply: null gives SERVICE_ERROR, an OFFLINE status gives a bare OFFLINE
     * result, and HTTP success gives SUCCESS with the server's data. Any other HTTP code gives
     * SERVER_REJECTED for 422 and RETRY_LATER for the rest. No member info is set on this path,
     * since the QR was never decrypted.
     */
    private ReadCardByQRCodeTaskResult resultFromLastSeen(LastSeenDataResponse dataResponse, String qrCodeString) {
        ReadCardByQRCodeTaskResult result = new ReadCardByQRCodeTaskResult();

        if (dataResponse == null) {
            return buildErrorResult(enumQRCodeReadResult.SERVICE_ERROR, "Server response was blank.", null, qrCodeString);
        }

        // The OFFLINE result returns early, so it carries neither card data nor the QR string.
        if (dataResponse.getHttpResponseStatus() == enumHttpResponseStatus.OFFLINE) {
            result.qrCodeReadResult = enumQRCodeReadResult.OFFLINE;
            return result;
        }

        result.cardData = dataResponse.data;
        result.qrCodeString = qrCodeString;


        if (dataResponse.isHTTPSuccess()) {
            result.qrCodeReadResult = enumQRCodeReadResult.SUCCESS;
        } else {
            // if code is 422 - server rejected the QR code as not valid
            // otherwise - try again later
            if (dataResponse.getHttpCode() == 422) {
                result.qrCodeReadResult = enumQRCodeReadResult.SERVER_REJECTED;
                result.serverRejectionReasonMessage = "This QR code is not valid";
            } else {
                result.qrCodeReadResult = enumQRCodeReadResult.RETRY_LATER;
                result.serverRejectionReasonMessage = "This QR code cannot currently be validated. Please try again later.";
            }
        }

        return result;
    }

    /**
     * Builds the read token request from the app's read context and the verified QR payload; the
     * swipe time is sent as ISO 8601 UTC, or null when absent.
     */
    private ReadCardByQRCodeTaskResult readCardFromServer(ReadCardByQRCodeTaskParams params, QRCodeJSONValues qrCodeValues, String schemeId) throws SmartcardExceptionEx {

        reportProgress("Verifying QR code with server...");

        GetCardDataFromReadTokenRequest cardDataRequest = new GetCardDataFromReadTokenRequest();
        cardDataRequest.locationName = params.cardReadInfo.locationName;
        cardDataRequest.readerName = params.cardReadInfo.readerName;
        cardDataRequest.longitude = params.cardReadInfo.longitude;
        cardDataRequest.latitude = params.cardReadInfo.latitude;
        cardDataRequest.cardReadDateTime = params.cardReadInfo.cardReadSwipeDateTime == null ? null : DateHelpers.toISO8601UTC(params.cardReadInfo.cardReadSwipeDateTime);
        cardDataRequest.cardReadSwipeType = params.cardReadInfo.getCardReadSwipeType().toString();
        cardDataRequest.payloadUniqueID = qrCodeValues.id;
        cardDataRequest.cardReadSwipeMethod = enumCardReadSwipeMethod.QRCODE.toString();
        // The same token whose signature unpackQrCode has already verified.
        cardDataRequest.cardReadToken = qrCodeValues.getCardDataToken();
        cardDataRequest.noCardData = false;

        GetCardDataFromReadTokenResponse cardDataResponse = vircardaService.GetCardDataFromReadToken(cardDataRequest);
        // The request's iVKey is passed on as the IV string used to decrypt the card data in the
        // reply.
        return handleServerResponse(cardDataResponse, cardDataRequest.iVKey, params.qrCodeString, qrCodeValues, schemeId);
    }

    /**
     * Checks in this order: a null reply, then a non-success HTTP status, both as SERVICE_ERROR,
     * the second with call details. Then it branches on the service's own result code. Only an
     * unlisted result code throws, and so reaches onError.
     */
    private ReadCardByQRCodeTaskResult handleServerResponse(
            GetCardDataFromReadTokenResponse cardDataResponse,
            String iVKey,
            String qrCodeString,
            QRCodeJSONValues qrCodeValues,
            String schemeId) throws SmartcardExceptionEx {

        onMessage("Processing server response...");

        if (cardDataResponse == null) {
            return buildErrorResult(enumQRCodeReadResult.SERVICE_ERROR, "Server response was blank.", qrCodeValues, qrCodeString);

        }

        String serverCallDetails = cardDataResponse.getHTTPResponseDetailedMessage();

        if (cardDataResponse.getHttpResponseStatus() != enumHttpResponseStatus.SUCCESS) {
            return buildResultWithCard(enumQRCodeReadResult.SERVICE_ERROR, "Server response was blank.", null, qrCodeValues, qrCodeString, serverCallDetails);
        }

        switch (cardDataResponse.getResult()) {

            case RETRY_LATER:
                return buildResultWithCard(enumQRCodeReadResult.RETRY_LATER, null, null, qrCodeValues, qrCodeString, serverCallDetails);

            case REJECTED:
                return buildResultWithCard(enumQRCodeReadResult.SERVER_REJECTED, cardDataResponse.rejectionReason, null, qrCodeValues, qrCodeString, serverCallDetails);

            case SUCCESS:
                if (cardDataResponse.cardData == null) {
                    return buildResultWithCard(enumQRCodeReadResult.SERVICE_ERROR, "Server returned empty card schemes for the QR code.", null, qrCodeValues, qrCodeString, serverCallDetails);
                }

                onMessage("Processing card data from the server...");
                // Returns null when decryption or JSON parsing fails, but throws when the
                // signature check fails, so a bad signature ends up in onError rather than in a
                // result.
                CardData cardData = decryptCardData(cardDataResponse, iVKey);
                if (cardData == null) {
                    return buildResultWithCard(enumQRCodeReadResult.SERVICE_ERROR, "Unable to process the card data returned by the server.", null, qrCodeValues, qrCodeString, serverCallDetails);
                } else {
                    // A null here means the scheme id was missing or not cached, which is reported
                    // as QRCODE_UNAUTHORISED.
                    uk.co.ixtetix.android.smartcard.sdk.common.CardData sdkCardData = buildCardData(cardData, schemeId);

                    if (sdkCardData == null) {
                        return buildResultWithCard(enumQRCodeReadResult.QRCODE_UNAUTHORISED, "Unauthorised to read cards for this scheme .", null, qrCodeValues, qrCodeString, serverCallDetails);
                    }
                    return buildResultWithCard(enumQRCodeReadResult.SUCCESS, null, sdkCardData, qrCodeValues, qrCodeString, serverCallDetails);

                }

            default:
                String msg = "Unhandled server response code [" + cardDataResponse.result + "] when submitting a QR code read.";
                // Http call details are appended to the exception text only in debug mode.
                if (debugMode && serverCallDetails != null)
                    msg += " Http call info:[" + serverCallDetails + "].";
                throw new SmartcardExceptionEx(msg, enumSmartcardClientErrorType.SERVER_ERROR);
        }
    }

    /**
     * Builds the SDK card data: block 0 is the first XML store of the primary applet, and block 1
     * is the first photo when there is one. Third-party XML is added only for applets that have a
     * cached integration config and that the scheme supports. Index or null errors inside are
     * wrapped as INTERNAL_ERROR.
     */
    private uk.co.ixtetix.android.smartcard.sdk.common.CardData buildCardData(CardData cardData, String schemeId) throws SmartcardExceptionEx {
        uk.co.ixtetix.android.smartcard.sdk.common.CardData ret = new uk.co.ixtetix.android.smartcard.sdk.common.CardData();

        if ((schemeId == null))
            return null;

        // scheme ids are looked up in lower case
        SchemeConfigDTO scheme = this.realmManager.getSchemeConfig(schemeId.toLowerCase());
        if (scheme == null)
            return null;
        try {
            // An empty XML list throws IndexOutOfBoundsException here, which the catch below turns
            // into INTERNAL_ERROR.
            ret.scheme.dataBlocks.add(new CardDataBlock(0, "text/sml", cardData.PrimaryApplet.XmlDataList.get(0).Data));
            // the photo is optional: a card without one is read without block 1
            if (cardData.PrimaryApplet.PhotoDataList.size() > 0)
                ret.scheme.dataBlocks.add(new CardDataBlock(1, "image/jpeg", cardData.PrimaryApplet.PhotoDataList.get(0).Data));

            ret.scheme.identifier = scheme.id;

            List<AppletData> thirdParty = cardData.ThirdPartyApplets;
            if (thirdParty != null) {
                for (AppletData applet : thirdParty) {
                    // The name bytes are decoded with the platform default charset, matching the
                    // plain getBytes in toAppletData.
                    String thirdpartyAppletName = new String(applet.AppletName);

                    if (this.realmManager.getIntegrationConfig(thirdpartyAppletName) != null) {
                        // is it supported?
                        if (!scheme.supportsIntegration(thirdpartyAppletName))
                            continue;

                        if (applet.XmlDataList != null && applet.XmlDataList.size() > 0) {
                            // integration data found - embed it in the card data
                            reportProgress("Integration " + thirdpartyAppletName + "  data found on card...");
                            // Only the first XML store of each integration applet is embedded, at
                            // index 0.
                            ret.addIntegrationDataBlock(thirdpartyAppletName, 0, "text/xml", applet.XmlDataList.get(0).Data);
                        }
                    }
                }
            }

        } catch (Exception e) {
            throw new SmartcardExceptionEx("Unable to process the card data returned by the server.", enumSmartcardClientErrorType.INTERNAL_ERROR, e);
        }

        return ret;
    }

    /**
     * Decrypts with the data encryption key and the given IV string. The signature is checked over
     * the decrypted JSON text before parsing, so it covers the plaintext rather than the
     * ciphertext.
     */
    private CardData decryptCardData(GetCardDataFromReadTokenResponse serverResponse, String iv) throws SmartcardExceptionEx {
        String cardDataJSON = decryptString(serverResponse.cardData, keyMaterial.dataEncryptionKey, iv);
        if (cardDataJSON == null)
            return null;
        if (!verifySignature(serverResponse.cardDataSignature, cardDataJSON, keyMaterial.signingModulus, keyMaterial.signingExponent)) {
            throw new SmartcardExceptionEx("Unable to verify the card data signature for a server response.", enumSmartcardClientErrorType.INTERNAL_ERROR);
        }

        CardDataResponse response;
        try {
            response = new Gson().fromJson(cardDataJSON, CardDataResponse.class);
        } catch (Exception e) {
            return null;
        }

        if (response == null)
            return null;

        return toCardData(response);
    }

    /**
     * The primary applet is required, and a missing one throws; null secondary or third-party
     * entries are dropped. LastUpdated is the device time at conversion, not a time from the
     * server.
     */
    private CardData toCardData(CardDataResponse response) throws SmartcardExceptionEx {
        CardData ret = new CardData();
        ret.Serial = response.serialNumber;
        ret.LastUpdated = System.currentTimeMillis();

        AppletData primaryData = toAppletData(response.primaryApplet);
        if (primaryData == null)
            throw new SmartcardExceptionEx("Primary applet schemes response from server is null or unrecognised.", enumSmartcardClientErrorType.INTERNAL_ERROR);
        ret.PrimaryApplet = primaryData;

        List<CardDataApplet> secondaries = response.secondaryApplets;
        if (secondaries != null) {
            for (CardDataApplet secondary : secondaries) {
                AppletData d = toAppletData(secondary);
                if (d != null)
                    ret.SecondaryApplets.add(d);
            }
        }

        List<CardDataApplet> thirdParties = response.thirdPartyApplets;
        if (thirdParties != null) {
            for (CardDataApplet thirdParty : thirdParties) {
                AppletData d = toAppletData(thirdParty);
                if (d != null)
                    ret.ThirdPartyApplets.add(d);
            }
        }

        return ret;
    }

    /**
     * Returns null only for a null applet. Missing store lists become empty lists, so callers can
     * call size() safely; each store's data is base64-decoded, and the AID and load name are
     * turned into bytes with the default charset.
     */
    private AppletData toAppletData(CardDataApplet applet) {
        AppletData ret = null;
        if (applet == null)
            return ret;

        ret = new AppletData();
        ret.AID = applet.aid.getBytes();
        ret.AppletName = applet.appletLoadName.getBytes();

        List<DataStore> xmlData = new ArrayList<>();
        List<CardDataDataStore> dataStores = applet.xmlDataStores;
        if (dataStores != null) {
            for (CardDataDataStore dataStore : dataStores) {
                DataStore store = new DataStore(
                        dataStore.index,
                        Base64.decode(dataStore.dataStore, Base64.DEFAULT));
                xmlData.add(store);
            }
        }
        ret.XmlDataList = xmlData;

        List<DataStore> photoData = new ArrayList<>();
        List<CardDataDataStore> imageDataStores = applet.imageDataStores;
        if (imageDataStores != null) {
            for (CardDataDataStore imageDataStore : imageDataStores) {
                DataStore store = new DataStore(
                        imageDataStore.index,
                        Base64.decode(imageDataStore.dataStore, Base64.DEFAULT));
                photoData.add(store);
            }
        }
        ret.PhotoDataList = photoData;

        return ret;
    }

    /**
     * Unlike the QR IV, this IV is the UTF-8 bytes of the string itself, not base64-decoded;
     * AES/CBC needs exactly 16 bytes, or init throws. Empty input and every decode or decrypt
     * failure return null rather than throwing.
     */
    private String decryptString(String encrypted, byte[] decryptionKey, String iv) {
        if (encrypted == null || encrypted.length() == 0)
            return null;

        try {
            byte[] cipherData = Base64.decode(encrypted, Base64.NO_WRAP);
            byte[] plainData = aesDecrypt(decryptionKey, iv.getBytes("UTF-8"), cipherData);
            return new String(plainData, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Shorthand for outcomes with no card data and no server call details.
     */
    private ReadCardByQRCodeTaskResult buildErrorResult(enumQRCodeReadResult res, String failureMessage, QRCodeJSONValues qrCodeValues, String qrCodeString) {
        return buildResultWithCard(res, failureMessage, null, qrCodeValues, qrCodeString, null);
    }

    /**
     * For SERVER_REJECTED the text goes to serverRejectionReasonMessage, and the call details
     * alone fill failureMessage in debug mode. Otherwise, in debug mode the details are bracketed
     * after the message: "X" and details "D" give "X [D]", while a null message gives "[D]".
     */
    private ReadCardByQRCodeTaskResult buildResultWithCard(enumQRCodeReadResult res, String failureMessageOrServerRejectionReason, uk.co.ixtetix.android.smartcard.sdk.common.CardData cardData, QRCodeJSONValues qrCodeValues, String qrCodeString, String serverCallDetails) {
        ReadCardByQRCodeTaskResult result = new ReadCardByQRCodeTaskResult();

        result.qrCodeReadResult = res;

        if (res == enumQRCodeReadResult.SERVER_REJECTED) {
            result.serverRejectionReasonMessage = failureMessageOrServerRejectionReason;
            if (debugMode)
                result.failureMessage = serverCallDetails;
        } else {
            if (failureMessageOrServerRejectionReason != null)
                result.failureMessage = failureMessageOrServerRejectionReason;

            if (debugMode && serverCallDetails != null)
                result.failureMessage = (result.failureMessage == null ? "" : result.failureMessage + " ") + "[" + serverCallDetails + "]";
        }

        result.cardData = cardData;
        result.qrCodeString = qrCodeString;

        // Member info comes from the decrypted QR payload whenever there is one, so expired,
        // offline and rejected results still name the member.
        if (qrCodeValues != null) {
            result.qrCodeMemberInfo = new QRCodeMemberInfo();
            result.qrCodeMemberInfo.cscsNumber = qrCodeValues.cn;
            result.qrCodeMemberInfo.fullName = qrCodeValues.us;
            result.qrCodeMemberInfo.scheme = qrCodeValues.cs;
        }

        return result;

    }

    /**
     * Plain holder for the key bytes of a single read; every field stays null until
     * initVirtualKeys reaches the matching key.
     */
    private class KeyMaterial {
        byte[] qrEncryptionKey;
        byte[] qrIv;
        byte[] signingModulus;
        byte[] signingExponent;
        byte[] dataEncryptionKey;
    }
}
