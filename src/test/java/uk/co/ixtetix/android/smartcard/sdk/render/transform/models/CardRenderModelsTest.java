/*
 * Checks that CardRenderItem and CardRenderImage base equals and hashCode on their UUID alone. Two
 * items with the same id collapse to one entry in a HashSet. An image with null data is found in a
 * set holding an image with data under the same id.
 */
package uk.co.ixtetix.android.smartcard.sdk.render.transform.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

/** Render items and images are equal by their IDs, in hash sets too. */
public class CardRenderModelsTest {
    /**
     * One fixed UUID is given to both objects in each test, so only the id can make them equal.
     */
    private static final UUID ID = UUID.fromString("5f0b3c1e-2a4d-4c8e-9b7a-1d2e3f405162");

    @Test
    public void itemsWithOneIdAreOneInAHashSet() {
        CardRenderItem first = new CardRenderItem();
        first.cardRenderItemID = ID;
        CardRenderItem second = new CardRenderItem();
        second.cardRenderItemID = ID;
        assertEquals(1, new HashSet<>(Arrays.asList(first, second)).size());
    }

    @Test
    public void anImageIsFoundInAHashSetByItsId() {
        // The two images differ in data, one "data" and one null, so contains succeeds only if
        // equality and hashing ignore the data.
        assertTrue(new HashSet<>(Arrays.asList(new CardRenderImage(ID, "data"))).contains(new CardRenderImage(ID, null)));
    }
}
