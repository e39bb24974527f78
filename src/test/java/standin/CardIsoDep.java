package standin;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part of NFC under Robolectric: a tag made by present() is an ISO-DEP tag whose IsoDep
 * (final, hence shadowed) passes each APDU to the stand-in card.
 */
@Implements(IsoDep.class)
public class CardIsoDep extends ShadowIsoDep {

    private static final Map<String, ContactlessCard> CARDS = new ConcurrentHashMap<>();
    private static final AtomicInteger TAGS = new AtomicInteger();

    private ContactlessCard card;

    /** A tag for the card, as NFC hands it to an app in an intent's EXTRA_TAG. */
    public static Tag present(ContactlessCard card) {
        byte[] id = {0x04, 0x7A, 0x00, 0x00, (byte) TAGS.incrementAndGet()};
        CARDS.put(ContactlessCard.hexOf(id), card);
        return Tag.createMockTag(id, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0);
    }

    @Implementation
    protected void __constructor__(Tag tag) {
        card = CARDS.get(ContactlessCard.hexOf(tag.getId()));
    }

    @Implementation
    protected byte[] transceive(byte[] data) {
        if (!isConnected()) {
            throw new IllegalStateException("Call connect() first!");
        }
        return card.transceive(data);
    }
}
