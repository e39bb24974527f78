package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.StandInServer.Auth;
import standin.StandInServer.Call;
import standin.StandInServer.Reply;

/**
 * Stands in for the servers' card data calls: the management server's card search, integration
 * search, validated card data and static QR code data, and the vircarda server's card data for a
 * dynamic QR code's read token. Part of {@link StandInServer}.
 * <p>
 * A card (cards/*.json): "identifier", "cplc" (hex, the 42 bytes after 9F7F 2A in the answer to
 * GET DATA), "serial", "aid" (hex, its scheme's applet), "appletChecksums" (hex, its applets'
 * answers to SELECT), "staticQR" (the text of its static QR code) and "data": its data as the
 * management server sends it (common.CardData), where a block may hold its bytes as "text" (UTF-8)
 * in place of "data" (Base64). Search fields are the SML fields of the scheme's block 0.
 * <p>
 * At start every scheme with a "virtual" hardware type gets its virtual keys: an AES key and IV for
 * QR codes and an AES key for card data (sent encrypted to the device), and an RSA key pair for
 * signing, whose private key stays in {@link StandInServer#secrets}. {@link #dynamicQr} makes the
 * QR code that a card holder's phone shows.
 */
public final class CardDataRoutes implements StandInServer.Routes {
    /** How long a read token lives after the time of its QR code. */
    private static final long TOKEN_LIFE_MILLIS = 10 * 60 * 1000;
    private static final Pattern SML_FIELD = Pattern.compile("<(\\w+)>([^<]*)</>");
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void register(StandInServer s) {
        try {
            for (Map.Entry<String, JsonObject> scheme : s.schemes.entrySet())
                for (JsonElement type : scheme.getValue().getAsJsonArray("hardwareTypes"))
                    if (type.getAsJsonObject().get("identifier").getAsString().equals("virtual"))
                        type.getAsJsonObject().add("metadata", virtualKeys(s, scheme.getKey()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        s.on(false, "POST", "/smartcards/carddata/search", Auth.APP, c -> search(s, c));
        s.on(false, "POST", "/smartcards/carddata/integrationsearch", Auth.APP, c -> integrationSearch(s, c));
        s.on(false, "POST", "/smartcards/carddata/validated", Auth.APP, c -> validated(s, c));
        s.on(false, "POST", "/smartcards/carddata/qr", Auth.APP, c -> staticQr(s, c));
        s.on(true, "POST", "/api/CardData/GetCardDataFromReadToken", Auth.API_KEY, c -> readToken(s, c));
    }

    /** The card's data as the management server sends it: common.CardData with its bytes in Base64. */
    public static JsonObject cardData(JsonObject card) {
        return withBytes(card.get("data")).getAsJsonObject();
    }

    /**
     * The dynamic QR code that the card holder's phone shows at that time (millis): a read token
     * that the server issues for the card, valid for ten minutes from then and signed with the
     * scheme's key, in values encrypted with the scheme's QR code key.
     */
    public static String dynamicQr(StandInServer s, String cardId, long timeMillis) throws GeneralSecurityException {
        JsonObject card = s.cards.get(cardId);
        String scheme = scheme(card);
        String token = UUID.randomUUID().toString();
        JsonObject issued = new JsonObject();
        issued.addProperty("card", cardId);
        issued.addProperty("expires", timeMillis + TOKEN_LIFE_MILLIS);
        s.secrets.put("readToken/" + token, issued);

        Map<String, String> fields = fields(card);
        JsonObject values = new JsonObject();
        values.addProperty("id", UUID.randomUUID().toString());
        values.addProperty("ts", String.valueOf(timeMillis));
        values.addProperty("us", fields.get("firstname") + " " + fields.get("surname"));
        values.addProperty("cn", fields.get("regno"));
        values.addProperty("cs", s.schemes.get(scheme).get("name").getAsString());
        values.addProperty("st", token + sign(s, scheme, token.getBytes(StandardCharsets.UTF_8)));
        JsonObject qrKey = virtualKey(s, scheme, "QR Code Encryption Key");
        Cipher aes = aes(secretKey(qrKey), StandInServer.base64(qrKey.get("iv").getAsString()));
        JsonObject code = new JsonObject();
        code.addProperty("si", scheme);
        code.addProperty("dt", base64(aes.doFinal(values.toString().getBytes(StandardCharsets.UTF_8))));
        return code.toString();
    }

    private static JsonObject virtualKeys(StandInServer s, String scheme) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair signing = generator.generateKeyPair();
        s.secrets.put("signingKey/" + scheme, signing.getPrivate());
        RSAPublicKey publicKey = (RSAPublicKey) signing.getPublic();
        JsonArray keys = new JsonArray();
        keys.add(key("QR Code Encryption Key", "key", toDevice(random(32)), "iv", base64(random(16))));
        keys.add(key("Data Signing Key", "modulus", base64(publicKey.getModulus().toByteArray()),
                "exponent", base64(publicKey.getPublicExponent().toByteArray())));
        keys.add(key("Data Encryption Key", "key", toDevice(random(32))));
        JsonObject metadata = new JsonObject();
        metadata.add("keys", keys);
        return metadata;
    }

    private static JsonObject key(String name, Object... values) {
        JsonObject key = new JsonObject();
        key.addProperty("name", name);
        for (int i = 0; i < values.length; i += 2)
            key.add((String) values[i], StandInServer.GSON.toJsonTree(values[i + 1]));
        return key;
    }

    private static JsonObject toDevice(byte[] secret) {
        JsonObject o = new JsonObject();
        o.addProperty("toDevice", base64(secret));
        return o;
    }

    /** The scheme's virtual key of that name. */
    private static JsonObject virtualKey(StandInServer s, String scheme, String name) {
        for (JsonElement type : s.schemes.get(scheme).getAsJsonArray("hardwareTypes"))
            if (type.getAsJsonObject().get("identifier").getAsString().equals("virtual"))
                for (JsonElement key : type.getAsJsonObject().getAsJsonObject("metadata").getAsJsonArray("keys"))
                    if (key.getAsJsonObject().get("name").getAsString().equals(name))
                        return key.getAsJsonObject();
        throw new IllegalArgumentException("Scheme " + scheme + " has no virtual key " + name);
    }

    private static byte[] secretKey(JsonObject key) {
        return StandInServer.base64(key.getAsJsonObject("key").get("toDevice").getAsString());
    }

    private static Cipher aes(byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static String sign(StandInServer s, String scheme, byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign((PrivateKey) s.secrets.get("signingKey/" + scheme));
        signature.update(data);
        return base64(signature.sign());
    }

    private static Reply search(StandInServer s, Call c) {
        JsonObject req = c.json();
        JsonArray found = new JsonArray();
        for (JsonObject card : s.cards.values())
            if (req.getAsJsonArray("CardSchemes").contains(new JsonPrimitive(scheme(card)))
                    && c.app.getAsJsonArray("schemes").contains(new JsonPrimitive(scheme(card)))
                    && matches(card, req.getAsJsonObject("SearchFields")))
                found.add(cardData(card));
        JsonObject o = new JsonObject();
        o.add("resultList", found);
        return Reply.json(o);
    }

    /** The first card of the scheme that matches, with only the asked integration's data. */
    private static Reply integrationSearch(StandInServer s, Call c) {
        JsonObject req = c.json();
        for (JsonObject card : s.cards.values()) {
            if (!scheme(card).equals(req.get("CardSchemeId").getAsString()) || !matches(card, req.getAsJsonObject("SearchFields")))
                continue;
            JsonObject data = cardData(card);
            JsonArray integrations = new JsonArray();
            for (JsonElement i : data.getAsJsonArray("integrations"))
                if (i.getAsJsonObject().get("identifier").equals(req.get("IntegrationId")))
                    integrations.add(i);
            data.add("integrations", integrations);
            JsonObject o = new JsonObject();
            o.add("searchResult", data);
            return Reply.json(o);
        }
        return Reply.status(406, "No card matches the search.");
    }

    /** The card with the CPLC; when its applets' checksums differ from the card's record, it needs a sync. */
    private static Reply validated(StandInServer s, Call c) {
        JsonObject req = c.json();
        String cplc = ContactlessCard.hexOf(StandInServer.base64(req.get("cplc").getAsString()));
        List<String> checksums = new ArrayList<>();
        for (JsonElement sum : req.getAsJsonArray("appletCheckSums"))
            checksums.add(ContactlessCard.hexOf(StandInServer.base64(sum.getAsString())));
        for (JsonObject card : s.cards.values()) {
            if (!cplc.contains(card.get("cplc").getAsString().toUpperCase()))
                continue;
            List<String> known = new ArrayList<>();
            for (JsonElement sum : card.getAsJsonArray("appletChecksums"))
                known.add(sum.getAsString().toUpperCase());
            JsonObject o = new JsonObject();
            o.add("data", cardData(card));
            o.addProperty("isCardSyncRequired", !known.equals(checksums));
            return Reply.json(o);
        }
        return Reply.status(406, "This card is not recognised.");
    }

    private static Reply staticQr(StandInServer s, Call c) {
        JsonElement text = c.json().get("qrData");
        for (JsonObject card : s.cards.values())
            if (card.get("staticQR").equals(text)) {
                JsonObject o = new JsonObject();
                o.add("data", cardData(card));
                return Reply.json(o);
            }
        return Reply.status(422, "This QR code is not known.");
    }

    /**
     * For a read token that the server issued and that has not expired, the card's data (vircarda's
     * form) encrypted with the scheme's data key and the request's IV, and signed with its signing
     * key; otherwise REJECTED with the reason.
     */
    private static Reply readToken(StandInServer s, Call c) throws GeneralSecurityException {
        JsonObject req = c.json();
        JsonObject token = (JsonObject) s.secrets.get("readToken/" + req.get("cardReadToken").getAsString());
        JsonObject o = new JsonObject();
        if (token == null || token.get("expires").getAsLong() < System.currentTimeMillis()) {
            o.addProperty("result", "REJECTED");
            o.addProperty("rejectionReason", token == null ? "The read token is not known." : "The read token has expired.");
            return Reply.json(o);
        }
        JsonObject card = s.cards.get(token.get("card").getAsString());
        byte[] plain = vircardaCardData(card).toString().getBytes(StandardCharsets.UTF_8);
        Cipher aes = aes(secretKey(virtualKey(s, scheme(card), "Data Encryption Key")),
                req.get("iVKey").getAsString().getBytes(StandardCharsets.UTF_8));
        o.addProperty("result", "SUCCESS");
        o.addProperty("cardData", base64(aes.doFinal(plain)));
        o.addProperty("cardDataSignature", sign(s, scheme(card), plain));
        return Reply.json(o);
    }

    /** The card's data as vircarda sends it: the scheme's applet and one third-party applet per integration. */
    private static JsonObject vircardaCardData(JsonObject card) {
        JsonObject data = card.getAsJsonObject("data");
        JsonObject o = new JsonObject();
        o.add("serialNumber", card.get("serial"));
        o.add("primaryApplet", applet(card.get("aid").getAsString(), scheme(card), data.getAsJsonObject("scheme")));
        JsonArray thirdParty = new JsonArray();
        for (JsonElement i : data.getAsJsonArray("integrations"))
            thirdParty.add(applet("", i.getAsJsonObject().get("identifier").getAsString(), i.getAsJsonObject()));
        o.add("thirdPartyApplets", thirdParty);
        return o;
    }

    private static JsonObject applet(String aid, String loadName, JsonObject blocks) {
        JsonArray xml = new JsonArray();
        JsonArray images = new JsonArray();
        for (JsonElement b : blocks.getAsJsonArray("dataBlocks")) {
            JsonObject block = b.getAsJsonObject();
            JsonObject store = new JsonObject();
            store.add("index", block.get("index"));
            store.add("dataStore", withBytes(block).getAsJsonObject().get("data"));
            (block.get("type").getAsString().startsWith("image/") ? images : xml).add(store);
        }
        JsonObject o = new JsonObject();
        o.addProperty("aid", aid);
        o.addProperty("appletLoadName", loadName);
        o.add("xmlDataStores", xml);
        o.add("imageDataStores", images);
        return o;
    }

    /** A copy where each "text" is "data", its UTF-8 bytes in Base64. */
    private static JsonElement withBytes(JsonElement value) {
        if (value.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement e : value.getAsJsonArray())
                out.add(withBytes(e));
            return out;
        }
        if (!value.isJsonObject())
            return value;
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet())
            if (e.getKey().equals("text"))
                out.addProperty("data", base64(e.getValue().getAsString().getBytes(StandardCharsets.UTF_8)));
            else
                out.add(e.getKey(), withBytes(e.getValue()));
        return out;
    }

    private static String scheme(JsonObject card) {
        return card.getAsJsonObject("data").getAsJsonObject("scheme").get("identifier").getAsString();
    }

    /** The SML fields of the scheme's block 0, by lower-cased name. */
    private static Map<String, String> fields(JsonObject card) {
        Map<String, String> fields = new HashMap<>();
        for (JsonElement block : card.getAsJsonObject("data").getAsJsonObject("scheme").getAsJsonArray("dataBlocks"))
            if (block.getAsJsonObject().get("index").getAsInt() == 0) {
                Matcher m = SML_FIELD.matcher(new String(StandInServer.base64(withBytes(block).getAsJsonObject()
                        .get("data").getAsString()), StandardCharsets.UTF_8));
                while (m.find())
                    fields.putIfAbsent(m.group(1).toLowerCase(), m.group(2));
            }
        return fields;
    }

    /** True when each search field is a field of the card with that value (letter case aside). */
    private static boolean matches(JsonObject card, JsonObject search) {
        Map<String, String> fields = fields(card);
        for (Map.Entry<String, JsonElement> e : search.entrySet()) {
            String value = fields.get(e.getKey().toLowerCase());
            if (value == null || !value.equalsIgnoreCase(e.getValue().getAsString()))
                return false;
        }
        return true;
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
