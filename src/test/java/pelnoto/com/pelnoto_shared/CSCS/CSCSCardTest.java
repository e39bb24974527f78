/*
 * Runs CSCSCard's jobs through the SDK with a recording listener. Before each test the servers
 * start and the SDK is initialised with force-re-init, so it registers afresh with these servers.
 * Each job reports through the listener, and `listener.await(n)` idles the main looper until n
 * callback lines arrive. The tests cover four cases: init first succeeds and then gets a 401 once
 * the server holds another API key; a read hands on the map and then both bitmaps; lookups come
 * from a given map; and a read with corrupted keys reports its error twice.
 */
package pelnoto.com.pelnoto_shared.CSCS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import example.Cards;
import example.Host;

import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import uk.co.ixtetix.android.smartcard.sdk.SmartcardClient;

/**
 * CSCSCard's jobs through the SDK against the stand-in servers, with the app's settings from
 * strings.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class CSCSCardTest {
    /**
     * Robolectric's application, used both for SDK init and as the context of every CSCSCard built
     * here.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test object per test, so each test starts with an empty call list.
     */
    private final Host.Listener listener = new Host.Listener();
    private StandInServer server;

    @Before
    public void start() throws Exception {
        // Host.start puts the server URLs, key store names and keys into system properties, so it
        // must run before init reads them.
        server = Host.start();
        // this device registers with these servers (earlier tests registered with others)
        Host.await(h -> SmartcardClient.init(app, h, Host.appParams(app), Host.fresh()));
    }

    @After
    public void stop() {
        // Stopping the servers after each test frees them for the next @Before, which starts new
        // ones.
        server.stop();
    }

    @Test
    public void initReportsSuccessOrTheServersRefusal() throws Exception {
        CSCSCard card = CSCSCard.newInstance(app, listener);
        card.initializeCSCS();
        assertEquals(List.of("done Card reader ready"), listener.await(1));

        // Without the clear, the list already holds one line and await(1) would return at once
        // with the old success.
        listener.calls.clear();
        // The server now holds a different apiKey for this app, so the next registration, made
        // with the key from strings.xml, is refused with 401.
        server.apps.get("pelnoto-android").addProperty("apiKey", "b3EuRNDgc0S0JGYdEsS8SBM0PMo=");
        card.initializeCSCS();
        // The card prefixes its own text to the SDK's bracketed error and inner error messages.
        String failed = "Card reader could not start: [Initialisation failed. See inner exception.],"
                + "[UpdateRegistration call to server failed. Http response:[401 UNAUTHORISED]]";
        assertEquals(List.of("error " + failed), listener.await(1));
    }

    @Test
    public void readHandsOnTheRenderMapAndBothSidesAndKeepsTheMap() throws Exception {
        CSCSCard card = CSCSCard.newInstance(app, listener);
        // The card data carries a Bottom field whose value is "Expired".
        card.readCSCSCard(Cards.tapped(Cards.cscs(Cards.KNOWN, Cards.KEYS, Cards.SML + "<Bottom>Expired</>")), false);
        // The render map comes first, then both sides as 1012 x 638 bitmaps; await(2) waits for
        // both.
        assertEquals(List.of("map regno=01999999", "bitmaps 1012x638 1012x638"), listener.await(2));
        // After the read, the card still holds the render map, so details can be taken from it.
        assertEquals("01999999", card.getCardDetails("regno", card.getRenderedCardInfo()));
        assertTrue(CSCSCard.isCardExpiredOrInvalid(card.getCardDetails("bottom", card.getRenderedCardInfo())));
        assertFalse(CSCSCard.isCardExpiredOrInvalid(card.getCardDetails("colour", card.getRenderedCardInfo())));
    }

    @Test
    public void cardDetailsComeFromTheMapGiven() {
        HashMap<String, String> map = new HashMap<>();
        map.put("regno", "01234567");
        // No read has happened here, so the value can only come from the map passed in.
        assertEquals("01234567", CSCSCard.newInstance(app, listener).getCardDetails("regno", map));
    }

    @Test
    public void aFailedReadReportsTheErrorsText() throws Exception {
        // Cloning keeps the shared Cards.KEYS intact for the other tests.
        byte[] keys = Cards.KEYS.clone();
        // Flipping one bit of byte 20 makes the card's authentication fail.
        keys[20] ^= 0x10;
        CSCSCard.newInstance(app, listener).readCSCSCard(Cards.tapped(Cards.cscs(Cards.KNOWN, keys)), false);
        String text = "[Authentication failed.]";
        // Two callbacks arrive: first the SDK's text on its own, then the same text after the
        // card's "Card read failed:" prefix.
        assertEquals(List.of("error " + text, "error Card read failed: " + text), listener.await(2));
    }
}
