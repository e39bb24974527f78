/*
 * Turns raw card data for this card scheme into a card-info object and into a flat string map for
 * rendering. The public getCardInfo takes data block 0 as the main XML text and optional block 1
 * as the photo. It reads tagged fields with getXMLTagValue, splits the Back, Tests and Custom
 * sections into "<Line>" and "<Field>" entries, and attaches the integrations it recognises.
 * getRenderData runs getCardInfo and flattens the result into lower-case keys: name combinations,
 * qualification lists, formatted expiry dates and cancelled/suspended/expired flags.
 * transformCardDataResponse builds CardData with blocks 0 and 1 from a server response's Base64
 * data stores, so its output can feed getCardInfo.
 */
package uk.co.ixtetix.android.smartcard.sdk.metadata.cscs;

import android.graphics.BitmapFactory;
import android.util.Base64;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import uk.co.ixtetix.android.smartcard.sdk.common.CardData;
import uk.co.ixtetix.android.smartcard.sdk.common.CardDataBlock;
import uk.co.ixtetix.android.smartcard.sdk.common.CardDataException;
import uk.co.ixtetix.android.smartcard.sdk.common.CardDataIntegration;
import uk.co.ixtetix.android.smartcard.sdk.common.CardDataScheme;
import uk.co.ixtetix.android.smartcard.sdk.common.CustomField;
import uk.co.ixtetix.android.smartcard.sdk.common.ICardInfo;
import uk.co.ixtetix.android.smartcard.sdk.common.IMetadata;
import uk.co.ixtetix.android.smartcard.sdk.common.helpers.DateHelpers;
import uk.co.ixtetix.android.smartcard.sdk.common.response.CardDataResponse;
import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;

public class CSCSMetadata implements IMetadata {

    /**
     * Upper-case hex digits indexed by nibble value 0 to 15; bytesToHex reads from it.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Integration identifiers are matched with an exact, case-sensitive equals against these two
     * names.
     */
    public static final String CITB_INTEGRATION_NAME = "citb-ctr";
    public static final String COURSESIGHT_INTEGRATION_NAME = "coursesight";

    /**
     * Rejects null card data, a null scheme, or a missing or empty block 0 with CardDataException;
     * the photo block may be absent.
     */
    @Override
    public ICardInfo getCardInfo(CardData cardData) throws CardDataException {

        if (cardData == null) {
            throw new CardDataException("Card data parameter was null.");
        }

        CardDataScheme scheme = cardData.scheme;
        if (scheme == null) {
            throw new CardDataException("Scheme data is null.");
        }

        // Get main XML data block and photo block.
        CardDataBlock mainAppXmlBlock = scheme.getDataBlock(0);               // Field ID is 0 for the main xml data block
        if (mainAppXmlBlock == null || mainAppXmlBlock.data == null || mainAppXmlBlock.data.length == 0) {
            throw new CardDataException("Card data block is null or empty.");
        }
        // Without a photo block photoData stays null, so no photo bytes or bitmap are set on the
        // result.
        CardDataBlock photoDataBlock = cardData.scheme.getDataBlock(1);
        byte[] photoData = null;
        if (photoDataBlock != null) {
            photoData = photoDataBlock.data;
        }

        CSCSCardInfo cardInfo = getCardInfo(mainAppXmlBlock.data, photoData);
        // The scheme identifier comes from the card data, not from the XML, so it is filled in
        // after parsing.
        cardInfo.msShemeID = cardData.scheme.identifier;

        // Set Integration SchemaData to respective class holders (only ones we deal with are checked for).
        cardInfo.integrations = getCSCSIntegrations(cardData);
        return cardInfo;
    }

    /**
     * Extracts integration information (only those we know about) from the smartcard returning the processed details.
     *
     * @param cardData cardData object with the data extracted from the smartcard.
     * @return List of <CSCSIntegration> classes with the processed integration details ready for SDK consumption
     */
    private List<CSCSIntegration> getCSCSIntegrations(CardData cardData) {

        // Results keep the card's integration order; identifiers other than the two known names
        // add nothing.
        List<CSCSIntegration> integrationsList = new ArrayList<CSCSIntegration>();
        for (CardDataIntegration cardDataIntegration : cardData.integrations) {

            if (cardDataIntegration.identifier.equals(COURSESIGHT_INTEGRATION_NAME)) {
                // coursesight checker integration uses token hex string so convert and save data if present.
                if (cardDataIntegration.dataBlocks != null && cardDataIntegration.dataBlocks.size() > 0) {
                    // The token is built by turning the first data block's bytes into hex,
                    // removing spaces, converting back to bytes and reading those as a string;
                    // later blocks are ignored.
                    String hex = ByteUtils.byteArrayToHexString(cardDataIntegration.dataBlocks.get(0).data);
                    String strippedHex = hex.replace(" ", "");
                    String token = ByteUtils.byteArrayToString(ByteUtils.hexStringToByteArray(strippedHex));
                    CSCSIntegration integration = new CSCSIntegration(COURSESIGHT_INTEGRATION_NAME, token);
                    integrationsList.add(integration);
                }

            } else if (cardDataIntegration.identifier.equals(CITB_INTEGRATION_NAME)) {
                // CITB-CTR integration carries no data we use, so it is added with an empty value.
                CSCSIntegration integration = new CSCSIntegration(CITB_INTEGRATION_NAME, "");
                integrationsList.add(integration);

            }

            // Any other integrations are ignored.
        }

        return integrationsList;

    }

    /**
     * Extracts card metadata config and photo from the smart card.
     *
     * @param xmlData   the xml that makes up the main data object
     * @param photoData byte[] containing the unparsed photo data.
     * @return CSCSCardInfo containing the data extracted from the card data
     * @throws CardDataException
     */
    private CSCSCardInfo getCardInfo(byte[] xmlData, byte[] photoData) throws CardDataException {

        // Checked again here because this overload does its own parsing and cannot rely on the
        // caller's checks.
        if (xmlData == null) {
            throw new CardDataException("Unable to extract card info - main xml data block is null.");
        }

        CSCSCardInfo cardInfo = new CSCSCardInfo();
        try {
            // Decoded with the platform default charset, since no charset is given.
            String xml = new String(xmlData);

            // These tags end with a bare "</>", so each value runs from its start tag to the next
            // "</>"; an absent tag gives "".
            cardInfo.cscsRegNo = getXMLTagValue(xml, "RegNo", true);
            cardInfo.title = getXMLTagValue(xml, "Title", true);
            cardInfo.initial = getXMLTagValue(xml, "Initial", true);
            cardInfo.firstName = getXMLTagValue(xml, "Firstname", true);
            cardInfo.surname = getXMLTagValue(xml, "Surname", true);
            cardInfo.logoID = getXMLTagValue(xml, "LogoID", true);
            cardInfo.expiryDate = getXMLTagValue(xml, "ExpiryDate", true);
            cardInfo.cancelledDate = getXMLTagValue(xml, "CancelledDate", true);
            cardInfo.suspendedDate = getXMLTagValue(xml, "SuspendedDate", true);

            cardInfo.colour = getXMLTagValue(xml, "Colour", true);
            cardInfo.scheme = getXMLTagValue(xml, "Scheme", true);
            cardInfo.type = getXMLTagValue(xml, "Type", true);
            cardInfo.issuedBy = getXMLTagValue(xml, "IssuedBy", true);
            cardInfo.foil = getXMLTagValue(xml, "Foil", true);
            cardInfo.top = getXMLTagValue(xml, "Top", true);
            cardInfo.bottom = getXMLTagValue(xml, "Bottom", true);
            cardInfo.printDate = getXMLTagValue(xml, "PrintDate", true);
            cardInfo.env = getXMLTagValue(xml, "Env", true);

            // Back, Tests and Custom contain their own "</>"-terminated entries, so they need
            // their full closing tag; a bare "</>" would cut them off at the first entry.
            String back = getXMLTagValue(xml, "Back", false);
            String tests = getXMLTagValue(xml, "Tests", false);
            String custom = getXMLTagValue(xml, "Custom", false);

            populateQuals(cardInfo, back);

            // The offset 6 is the length of "<Line>", e.g. "<Line>ABC</><Line>DEF</>" yields "ABC"
            // then "DEF". A null section or a line with no "</>" throws, and the outer catch wraps
            // it.
            int lineStartPos = tests.indexOf("<Line>");
            while (lineStartPos != -1) {
                lineStartPos = lineStartPos + 6;
                int lineEndPos = tests.indexOf("</>", lineStartPos);
                String testStr = tests.substring(lineStartPos, lineEndPos);
                cardInfo.tests.add(testStr);
                cardInfo.cscsTests.add(new CSCSTest(testStr));
                lineStartPos = tests.indexOf("<Line>", lineEndPos);
            }


            // The offset 7 is the length of "<Field>". Splitting on a quoted "|" treats it
            // literally rather than as regex alternation, so "Card Type|Gold" gives label "Card
            // Type" and value "Gold". Entries with one part are skipped, and parts past the second
            // are dropped.
            int fieldStartPos = custom.indexOf("<Field>");
            while (fieldStartPos != -1) {
                fieldStartPos = fieldStartPos + 7;
                int fieldEndPos = custom.indexOf("</>", fieldStartPos);
                String fieldStr = custom.substring(fieldStartPos, fieldEndPos);
                String[] fields = fieldStr.split(Pattern.quote("|"));
                if (fields.length >= 2) {
                    cardInfo.customFields.add(new CustomField(fields[0], fields[1]));

                }
                fieldStartPos = custom.indexOf("<Field>", fieldEndPos);
            }


            // The raw bytes are kept as well as the bitmap, because getRenderData hex-encodes
            // photoData; decodeByteArray gives null for bytes it cannot decode.
            if (photoData != null) {
                cardInfo.photoData = photoData;
                cardInfo.photo = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
            }

            return cardInfo;
        } catch (Exception ex) {
            throw new CardDataException("Unexpected exception error when extracting card info. See inner exception for more info.", ex);
        }
    }

    /**
     * Input must be longer than 9 characters; "<Line></>" is exactly 9, so null input or a single
     * empty line adds nothing.
     */
    public static void populateQuals(CSCSCardInfo cardInfo, String input) {
        if (input != null && input.length() > 9) {
            int lineStartPos = input.indexOf("<Line>");
            while (lineStartPos != -1) {
                String qualName = "";
                Date qualExpiryDate = null;
                String qualExamCode = null;
                String qualExtraInfo = null;

                lineStartPos = lineStartPos + 6;
                int lineEndPos = input.indexOf("</>", lineStartPos);
                String qualStr = input.substring(lineStartPos, lineEndPos);
                String[] quals = qualStr.split(Pattern.quote("|"));
                // One part gives a name only. Two to four parts add a parsed expiry, an exam code
                // and extra info. For example "Qual A|d|X1" gives name "Qual A", an expiry parsed
                // from d and code "X1". Only the name and date are trimmed. Five or more parts
                // leave the name "" and the rest null.
                if (quals.length == 1) {
                    qualName = quals[0].trim();

                } else if (quals.length == 2 || quals.length == 3 || quals.length == 4) {
                    qualName = quals[0].trim();
                    qualExpiryDate = DateHelpers.tryParseDateStringToDate(quals[1].trim());

                    if (quals.length > 2) {
                        qualExamCode = quals[2];
                    }

                    if (quals.length == 4) {
                        qualExtraInfo = quals[3];
                    }

                }
                // The raw line is stored alongside the parsed object because getRenderData
                // re-splits these strings to build its qualification lists.
                cardInfo.qualifications.add(qualStr);
                cardInfo.cscsQualifications.add(new CSCSQualification(qualName, qualExpiryDate, qualExamCode, qualExtraInfo));

                lineStartPos = input.indexOf("<Line>", lineEndPos);
            }
        }
    }

    /**
     * Throws CardDataException for null input and passes on any CardDataException from
     * getCardInfo; on success the map holds only strings, some of which may be null.
     */
    @Override
    public HashMap<String, String> getRenderData(CardData cardData) throws CardDataException {

        if (cardData == null) {
            throw new CardDataException("Card data supplied was null.");
        }

        HashMap<String, String> dataItems = new HashMap<>();

        // Get main card info.
        CSCSCardInfo cscsCardInfo = (CSCSCardInfo) this.getCardInfo(cardData);
        if (cscsCardInfo == null) {
            return null;
        }

        try {

            //
            // Populate "UserData" namespace fields
            //
            dataItems.put("printdate", cscsCardInfo.printDate);
            dataItems.put("top", cscsCardInfo.top);

            String fullName = "";
            String initialSurname = "";
            String firstnameSurname = "";
            // Each non-empty part is followed by a space and the result is trimmed below. Title
            // "Mr", initial "J" and surname "Smith" give "Mr J Smith"; with no title the result is
            // "J Smith". First name is used only in firstnamesurname.
            fullName = (StringUtils.isNotEmpty(cscsCardInfo.title) ? cscsCardInfo.title + " " : "") +
                    (StringUtils.isNotEmpty(cscsCardInfo.initial) ? cscsCardInfo.initial + " " : "") +
                    (StringUtils.isNotEmpty(cscsCardInfo.surname) ? cscsCardInfo.surname + " " : "");

            initialSurname = (StringUtils.isNotEmpty(cscsCardInfo.initial) ? cscsCardInfo.initial + " " : "") +
                    (StringUtils.isNotEmpty(cscsCardInfo.surname) ? cscsCardInfo.surname + " " : "");

            firstnameSurname = (StringUtils.isNotEmpty(cscsCardInfo.firstName) ? cscsCardInfo.firstName + " " : "") +
                    (StringUtils.isNotEmpty(cscsCardInfo.surname) ? cscsCardInfo.surname + " " : "");

            dataItems.put("fullname", fullName.trim());
            dataItems.put("initialsurname", initialSurname.trim());
            dataItems.put("firstnamesurname", firstnameSurname.trim());

            dataItems.put("regno", cscsCardInfo.cscsRegNo);
            dataItems.put("colour", cscsCardInfo.colour);
            dataItems.put("bottom", cscsCardInfo.bottom);

            // The photo is sent as upper-case hex, two characters per byte, so n bytes become 2n
            // characters.
            if (cscsCardInfo.photoData != null && cscsCardInfo.photoData.length > 0) {
                dataItems.put("photo", bytesToHex(cscsCardInfo.photoData));
            }

            dataItems.put("scheme", cscsCardInfo.scheme);

            dataItems.put("foil", cscsCardInfo.foil);

            // Unlike most keys, "logo" is left out entirely when the logo ID is blank.
            if (!StringUtils.isBlank(cscsCardInfo.logoID)) {
                dataItems.put("logo", cscsCardInfo.logoID);
            }

            // Qualifications list in JSON style format. i.e. [{Qual_ID1}{Qual_ID2}]
            if (cscsCardInfo.qualifications != null && cscsCardInfo.qualifications.size() > 0) {
                // Each qualification adds exactly one {} entry to all three lists, so positions
                // line up. Lines "A|d1" and "B" give "[{A}{B}]" and "[{d1}{}]".
                StringBuilder qualificationslist = new StringBuilder();
                StringBuilder qualificationsexpirylist = new StringBuilder();
                StringBuilder qualificationsexpirylistalt = new StringBuilder();

                qualificationslist.append("[");
                qualificationsexpirylist.append("[");
                qualificationsexpirylistalt.append("[");

                for (String qual : cscsCardInfo.qualifications) {

                    String[] quals = qual.split(Pattern.quote("|"));
                    if (quals.length >= 2) {

                        // Qualification Name
                        qualificationslist.append("{");
                        qualificationslist.append(quals[0]);
                        qualificationslist.append("}");

                        // Qualification expiry date
                        qualificationsexpirylist.append("{");
                        qualificationsexpirylist.append(quals[1]);
                        qualificationsexpirylist.append("}");

                        // Qualification expiry date
                        qualificationsexpirylistalt.append("{");
                        // The alternate list reformats the same expiry text through DateHelpers
                        // into dd/MM/yyyy.
                        qualificationsexpirylistalt.append(DateHelpers.convertDateString(quals[1], "dd/MM/yyyy"));
                        qualificationsexpirylistalt.append("}");

                    } else if (quals.length == 1) {
                        // qualification name only
                        qualificationslist.append("{");
                        qualificationslist.append(quals[0]);
                        qualificationslist.append("}");

                        // leave empty expiry if not given for parser
                        qualificationsexpirylist.append("{");
                        qualificationsexpirylist.append("}");

                        // leave empty expiry if not given for parser
                        qualificationsexpirylistalt.append("{");
                        qualificationsexpirylistalt.append("}");

                    } else {
                        // unknown format so just append as per qual name
                        qualificationslist.append("{");
                        // Only reached when split yields no parts, as for a line made only of "|"
                        // characters, because split drops trailing empty strings.
                        qualificationslist.append(qual);
                        qualificationslist.append("}");

                        // leave empty expiry if not given for parser
                        qualificationsexpirylist.append("{");
                        qualificationsexpirylist.append("}");

                        // leave empty expiry if not given for parser
                        qualificationsexpirylistalt.append("{");
                        qualificationsexpirylistalt.append("}");

                    }
                }

                qualificationslist.append("]");
                qualificationsexpirylist.append("]");
                qualificationsexpirylistalt.append("]");

                dataItems.put("qualificationslist", qualificationslist.toString());
                dataItems.put("qualificationsexpirylist", qualificationsexpirylist.toString());
                dataItems.put("qualificationsexpirylistalt", qualificationsexpirylistalt.toString());
            }

            //
            // Calculate computed properties.
            //
            Date expiryDate = DateHelpers.dateStringToDate(cscsCardInfo.expiryDate, true);
            // The short month uses an English locale and the full month a UK locale, e.g. a March
            // date gives "Mar" and "March" followed by its year.
            DateFormat monthYearFormat = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);
            DateFormat monthYearFormatFull = new SimpleDateFormat("MMMM yyyy", Locale.UK);
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);

            //
            // Add our computed properties to the collection
            //
            dataItems.put("expirydatemonthyear", expiryDate != null ? monthYearFormat.format(expiryDate) : "");
            dataItems.put("expirydatemonthyearfull", expiryDate != null ? monthYearFormatFull.format(expiryDate) : "");
            dataItems.put("expirydateddmmyyyy", expiryDate != null ? dateFormat.format(expiryDate) : "");

            //
            // CARD STATE
            // Set card state (the order is important. Cancelled > Suspended > Expired)
            //
            if (!StringUtils.isBlank(cscsCardInfo.cancelledDate)) {
                dataItems.put("cancelled", "1");
                dataItems.put("expired", "0");
                dataItems.put("suspended", "0");
            } else if (!StringUtils.isBlank(cscsCardInfo.suspendedDate)) {
                dataItems.put("cancelled", "0");
                dataItems.put("expired", "0");
                dataItems.put("suspended", "1");
            } else {

                // Expired is set only when now is strictly after the parsed expiry instant; a null
                // expiry counts as not expired.
                Date today = new Date();
                dataItems.put("cancelled", "0");
                dataItems.put("suspended", "0");
                if (expiryDate != null && today.after(expiryDate)) {
                    dataItems.put("expired", "1");
                } else {
                    dataItems.put("expired", "0");
                }
            }

            // Expiry grace periods are not evaluated, so this is always reported as off.
            dataItems.put("inexpirygraceperiod", "0");

            dataItems.put("env", cscsCardInfo.env);

            for (CustomField field : cscsCardInfo.customFields) {
                // Field ids are the label's letters only, in lower case.
                String fieldId = field.name.replaceAll("[^a-zA-Z]", "").toLowerCase();
                // Labels whose letters match, such as "Card No." and "CardNo", share the id
                // "cardno", so the later field overwrites the earlier keys.
                dataItems.put("customlabel_" + fieldId, field.name);
                dataItems.put("customvalue_"+fieldId, field.value);
            }

        } catch (Exception ex) {
            throw new CardDataException("Unexpected exception error when extracting card render info. See inner exception for more info.", ex);
        }

        return dataItems;

    }

    /**
     * Reads only the first occurrence, e.g. "<RegNo>123</>" gives "123". It returns "" when the
     * start tag is absent and null when anything throws, such as no end tag after the start tag.
     */
    private static String getXMLTagValue(String xml, String tagName, boolean closedByBareTag) {
        try {
            String startTag = "<" + tagName + ">";
            String endTag;
            if (closedByBareTag) {
                endTag = "</>";
            } else {
                endTag = "</" + tagName + ">";
            }

            if (xml.contains(startTag) == false) {
                return "";
            }

            int start = xml.indexOf(startTag) + startTag.length();
            int end = xml.indexOf(endTag, start);
            return xml.substring(start, end);
        } catch (Exception ex) {
            return null;
        }

    }

    /**
     * Masking with 0xFF stops sign extension, so byte -1 becomes 255 and is written as "FF", high
     * nibble first.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Requires at least one XML data store and uses only the first. The first image store, if any,
     * becomes block 1. The ids 0 and 1 match the blocks getCardInfo reads.
     */
    @Override
    public CardData transformCardDataResponse(CardDataResponse response, String schemeId) {

        CardData cardData = new CardData();
        cardData.scheme.identifier = schemeId;

        // Create data block for XML data and, when there is one, for our photo data.
        CardDataBlock xmlDataBlock = new CardDataBlock(0, "text/sml", Base64.decode(response.primaryApplet.xmlDataStores.get(0).dataStore, Base64.DEFAULT));
        cardData.scheme.dataBlocks.add(xmlDataBlock);

        if (response.primaryApplet.imageDataStores != null && response.primaryApplet.imageDataStores.size() > 0) {
            CardDataBlock photoDataBlock = new CardDataBlock(1, "image/jpeg", Base64.decode(response.primaryApplet.imageDataStores.get(0).dataStore, Base64.DEFAULT));
            cardData.scheme.dataBlocks.add(photoDataBlock);
        }

        return cardData;

    }

}
