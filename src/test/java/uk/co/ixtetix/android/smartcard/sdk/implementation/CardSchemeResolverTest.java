/*
 * Tests CardSchemeResolver, which walks the scheme map in insertion order and returns the key of
 * the first scheme whose JSON rule matches the card. Each rule names a data block index, a
 * property in that block's tagged text and a regex the property's value must match. The expected
 * result shows that a value that is not JSON and a rule aimed at a block without the property are
 * both passed over. With no matching rule, resolve returns null.
 */
package uk.co.ixtetix.android.smartcard.sdk.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import uk.co.ixtetix.android.smartcard.sdk.common.CardData;

public class CardSchemeResolverTest {

    @Test
    public void picksTheFirstSchemeWhoseRuleMatchesTheCardsProperty() {
        CardData card = new CardData();
        // Block 0 holds the tagged text the rules read, with a RegNo that starts with 9.
        card.addSchemeDataBlock(0, "text/sml", "<RegNo>90001234</><Surname>Smith</>".getBytes(StandardCharsets.UTF_8));
        card.addSchemeDataBlock(1, "image/jpeg", new byte[]{1});
        // LinkedHashMap keeps insertion order, which first-match resolution depends on.
        Map<String, String> schemes = new LinkedHashMap<>();
        schemes.put("not-a-rule", "RegNo starts with 9");
        // The ".*" regex would accept any value, but block 1 is an image with no RegNo, so this
        // scheme is not picked.
        schemes.put("photo", "{\"blockIndex\":1,\"propertyName\":\"RegNo\",\"propertyRegex\":\".*\"}");
        // "^8\d+$" fails on a RegNo that starts with 9, so resolution moves on to the next scheme.
        schemes.put("other", "{\"blockIndex\":0,\"propertyName\":\"RegNo\",\"propertyRegex\":\"^8\\\\d+$\"}");
        schemes.put("nines", "{\"blockIndex\":0,\"propertyName\":\"RegNo\",\"propertyRegex\":\"^9\\\\d+$\"}");
        assertEquals("nines", new CardSchemeResolver(schemes, card).resolve());
        schemes.remove("nines");
        // Once the only matching scheme is removed, no rule matches and resolve gives null.
        assertNull(new CardSchemeResolver(schemes, card).resolve());
    }
}
