package uk.co.ixtetix.android.smartcard.sdk.models.response;

import java.util.List;

/**
 * The "virtual" hardware type's metadata: the named keys of the scheme's virtual cards.
 */
public class VirtualKeys {
    public List<VirtualKeyData> keys;

    /**
     * The key of that name, or null.
     */
    public VirtualKeyData getKey(String name) {
        if (keys != null)
            for (VirtualKeyData key : keys)
                if (name.equals(key.name))
                    return key;
        return null;
    }
}
