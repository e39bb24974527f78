package uk.co.ixtetix.android.smartcard.sdk.metadata.skillguard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import uk.co.ixtetix.android.smartcard.sdk.common.CardData;
import uk.co.ixtetix.android.smartcard.sdk.common.CardDataBlock;
import uk.co.ixtetix.android.smartcard.sdk.common.CardDataException;
import uk.co.ixtetix.android.smartcard.sdk.common.CardDataScheme;
import uk.co.ixtetix.android.smartcard.sdk.common.CustomField;
import uk.co.ixtetix.android.smartcard.sdk.common.ICardInfo;
import uk.co.ixtetix.android.smartcard.sdk.common.IMetadata;
import uk.co.ixtetix.android.smartcard.sdk.common.helpers.DateHelpers;
import uk.co.ixtetix.android.smartcard.sdk.common.response.CardDataResponse;
import uk.co.ixtetix.android.smartcard.sdk.helpers.DateUtils;

/**
 * Class to help providing some metadata about the Skills+Guard XML data
 * including mapping from the raw xml to the cardInfo class
 *
 */
public class SkillGuardMetadata implements IMetadata{

    /**
     * takes raw card/xml data and extracts it into a objects for easier use
     * format all data according to predefined rules
     * @param cardData the raw data from the card which needs to be extracted
     * @return a strongly typed object containing the extracted card values
     * @throws CardDataException if the source data is deemed to be not valid
     */
    @Override
    public ICardInfo getCardInfo(CardData cardData) throws CardDataException {

        if (cardData == null){
            throw new CardDataException("Card data parameter was null.");
        }

        //ensure the scheme data is present
        if (cardData.scheme == null){
            throw new CardDataException("Scheme data is null.");
        }


        // dataBlocks are a "wrapper" for metadata (inner class used) also a type and bytes
        CardDataBlock mainDataBlock = cardData.scheme.getDataBlock(0);

        // and has its data
        if ((mainDataBlock == null) || (mainDataBlock.data == null || mainDataBlock.data.length == 0)){
            throw new CardDataException("Card data block is null or empty.");
        }


        //see if there is photo data available
        byte[] photoData = null;
        // Block 1 holds the optional photo. When it is absent the card still loads, with a null
        // photo.
        CardDataBlock photoDataBlock = cardData.scheme.getDataBlock(1);

        if (photoDataBlock != null){
            photoData = photoDataBlock.data;
        }

        // Only blocks 0 and 1 are read, matching the indices written by transformCardDataResponse.
        return this.getCardInfo(mainDataBlock.data, photoData);
    }

    @Override
    public HashMap<String, String> getRenderData(CardData cardData) throws CardDataException {

        //allow some processing to be done specific to this type of card
        //and then return the values of different tags/values in the card

        HashMap<String, String> tagsValues = new HashMap<String, String>();

        if (cardData == null){
            throw new CardDataException("Card data supplied was null.");
        }

        // getCardInfo throws rather than returning null on bad input, and always builds a
        // SkillGuardCardInfo, so this cast holds.
        SkillGuardCardInfo cardInfo = (SkillGuardCardInfo)getCardInfo(cardData);

        if (cardInfo == null){
            return null;
        }

        try {

            tagsValues.put("surname", cardInfo.surname);
            tagsValues.put("firstname", cardInfo.firstName);
            tagsValues.put("skillsafeno", cardInfo.skillSafeNo);

            //get photo but convert to hex string first

            if ((cardInfo.photoData != null) && (cardInfo.photoData.length > 0)) {
                // Uppercase hex, two characters per byte, so a 1000-byte image becomes a
                // 2000-character string.
                String hexString = bytesToHex(cardInfo.photoData);
                tagsValues.put("photo", hexString);
            }

            tagsValues.put("issuenumber", cardInfo.issueNumber);
            tagsValues.put("expires", DateUtils.getDateString(cardInfo.getExpiryDate(), "dd/MM/yyyy"));
            tagsValues.put("jobrole", cardInfo.primaryJobRole);

            // Cancelled wins over suspended, and suspended wins over expired, so at most one
            // status flag is "1". Any non-blank date string counts here even if it does not parse,
            // unlike isCancelled on the card info.
            if (!StringUtils.isBlank(cardInfo.cancelledDate)) {
                tagsValues.put("cancelled", "1");
                tagsValues.put("expired", "0");
                tagsValues.put("suspended", "0");
            }
            else if (!StringUtils.isBlank(cardInfo.suspendedDate)) {
                tagsValues.put("cancelled", "0");
                tagsValues.put("expired", "0");
                tagsValues.put("suspended", "1");
            }
            else
            {

                Date now = new Date();
                tagsValues.put("cancelled", "0");
                tagsValues.put("suspended", "0");

                // Same expiry rule as hasExpired: no parsable date means not expired.
                Date expiry = DateHelpers.dateStringToDate(cardInfo.expiryDate, true);
                if ((expiry != null) && (now.after(expiry))) {
                    tagsValues.put("expired", "1");
                } else {
                    tagsValues.put("expired", "0");
                }
            }

           tagsValues.put("logo", cardInfo.renderVersion);

            // Names keep only letters and are lowercased, so "Site No. 2" becomes "siteno". Two
            // names that reduce to the same id leave only the later field in the map.
            for (CustomField customField : cardInfo.customFields) {

                //make the name alphabetic and standardize on case
                String idPart = customField.name.replaceAll("[^a-zA-Z]", "").toLowerCase();

                tagsValues.put("customlabel_"+idPart, customField.name);
                tagsValues.put("customvalue_"+idPart, customField.value);
            }

        }
        catch (Exception e){
            // Any failure while filling the map, including a null field list, reaches the caller
            // as a CardDataException.
            throw new CardDataException("Unexpected exception error when extracting card render info. See inner exception for more info.", e);
        }

        return tagsValues;
    }

    @Override
    public CardData transformCardDataResponse(CardDataResponse cardDataResponse, String schemeId) {

        CardData cardData = new CardData();

        // The XML goes in block 0 and the image, when there is one, in block 1, the indices
        // getCardInfo reads back. Only the first XML store and the first image store are used.
        cardData.scheme.identifier = schemeId;

        byte[] blockData = Base64.decode(cardDataResponse.primaryApplet.xmlDataStores.get(0).dataStore, Base64.DEFAULT);
        CardDataBlock cardDataBlock = new CardDataBlock(0, "text/sml", blockData);
        cardData.scheme.dataBlocks.add(cardDataBlock);

        if (cardDataResponse.primaryApplet.imageDataStores != null && cardDataResponse.primaryApplet.imageDataStores.size() > 0) {
            blockData = Base64.decode(cardDataResponse.primaryApplet.imageDataStores.get(0).dataStore, Base64.DEFAULT);
            cardDataBlock = new CardDataBlock(1, "image/jpeg", blockData);
            cardData.scheme.dataBlocks.add(cardDataBlock);
        }

        return cardData;
    }

    private SkillGuardCardInfo getCardInfo(byte[] dataBlock, byte[] photoData) throws CardDataException {

        if (dataBlock == null){
            throw new CardDataException("Unable to extract SkillGuard card info - main xml data block is null.");
        }

        SkillGuardCardInfo cardInfo = new SkillGuardCardInfo();
        try {

            // Decoded with the platform default charset, which on Android is UTF-8.
            String xml = new String(dataBlock);

            //extract the core data
            applyCoreData(cardInfo, xml);

            //extract the custom field info
            applyCustomFields(cardInfo, xml);

            //do we have/extract any image data (photo etc..)
            applyImageData(photoData, cardInfo);
        }
        catch (Exception e){
            throw new CardDataException("Unexpected exception error when extracting card info. See inner exception for more info.", e);
        }
        return cardInfo;
    }

    private void applyImageData(byte[] photoData, SkillGuardCardInfo cardInfo) {
        if (photoData !=null ){
            cardInfo.photoData = photoData;
            // BitmapFactory returns null for bytes it cannot decode. The raw bytes are still kept
            // in photoData, so render data can include them.
            Bitmap photoBitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
            cardInfo.photo = photoBitmap;
        }
    }

    private void applyCoreData(SkillGuardCardInfo cardInfo, String xml) {
        // Core tags are closed by a bare "</>" rather than a named closing tag, hence the true
        // flag.
        cardInfo.skillSafeNo = getXMLTagValue(xml, "SkillSafeNo", true);

        cardInfo.firstName = getXMLTagValue(xml, "Firstname", true);
        cardInfo.surname = getXMLTagValue(xml, "Surname", true);
        cardInfo.issueNumber = getXMLTagValue(xml, "IssueNumber", true);
        cardInfo.expiryDate = getXMLTagValue(xml, "ExpiryDate", true);
        cardInfo.primaryJobRole = getXMLTagValue(xml, "PrimaryJobRole", true);
        cardInfo.cancelledDate = getXMLTagValue(xml, "CancelledDate", true);
        cardInfo.suspendedDate = getXMLTagValue(xml, "SuspendedDate", true);
        cardInfo.type = getXMLTagValue(xml, "CardType", true);
        cardInfo.renderVersion = getXMLTagValue(xml, "RenderVersion", true);
        cardInfo.hasBlueCircle = getXMLTagValue(xml, "HasBlueCircle", true);
        cardInfo.hasGreenSquare = getXMLTagValue(xml, "HasGreenSquare", true);
        cardInfo.hasRedTriangle = getXMLTagValue(xml, "HasRedTriangle", true);
    }

    /**
     * Extracts any custom field data into separate class which can be supplied back to the client application
     * this is needed to allow flexibility for these fields and allows for variable numbers of fields
     * @param cardInfo the class which contains the user card data
     * @param xml the source xml which holds the custom field data
     */
    public static void applyCustomFields(SkillGuardCardInfo cardInfo, String xml) {

        //loop through the xml of custom values
        String customFieldXml = getXMLTagValue(xml, "Custom", false);

        cardInfo.customFields = new ArrayList<CustomField>();

        //loop through them, each field is of the form <Field>label|value</>
        String targetText = "<Field>";
        // A missing Custom tag yields "", so the loop is skipped and the list stays empty. A null
        // yields an exception, which getCardInfo wraps.
        int nextIndex = customFieldXml.indexOf(targetText);

        while (nextIndex != -1){
            nextIndex += targetText.length();
            // A field with no "</>" after it gives -1 here, and substring then throws.
            int closingIndex = customFieldXml.indexOf("</>", nextIndex);
            String field = customFieldXml.substring(nextIndex, closingIndex);

            // Quoted because a bare "|" is regex alternation and would split between every
            // character. "Site|North" gives label "Site" and value "North". Parts after the second
            // are ignored, and a field with no "|" is dropped.
            String[] parts = field.split(Pattern.quote("|"));
            if (parts.length >= 2){
                cardInfo.customFields.add(new CustomField(parts[0], parts[1]));
            }

            // Searching resumes from the closing marker, so each field is read once, in document
            // order.
            nextIndex = customFieldXml.indexOf(targetText, closingIndex);

        }
    }

    /**
     * Plain text search: only the first opening tag counts, with no nesting or entity handling.
     * Returns "" when the tag is absent and null when no closing tag follows it.
     * "<Surname>Smith</>" gives "Smith".
     */
    private static String getXMLTagValue(String xml, String tagName, boolean closedByBareTag) {

        try {
            String openingTag =  "<"+tagName+">";
            // The Custom block contains its fields' "</>" markers, so it must end at its own named
            // closing tag.
            String closingTag = closedByBareTag ? "</>" : "</"+tagName+">";

            if (!xml.contains(openingTag)){
                return "";
            }

            int start = xml.indexOf(openingTag) + openingTag.length();
            int end = xml.indexOf(closingTag, start);
            return xml.substring(start, end);
        }
        catch (Exception e){
            return null;
        }
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking turns the signed byte into 0..255, so byte -1 becomes 255 and then "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
