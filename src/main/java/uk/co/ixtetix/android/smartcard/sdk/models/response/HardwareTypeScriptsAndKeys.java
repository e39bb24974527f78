package uk.co.ixtetix.android.smartcard.sdk.models.response;

import java.util.List;

/**
 * A hardware type's metadata: the card applications (Base64 AIDs), the scripts run on the card and
 * the key sets they use, encrypted to the device's key.
 */
public class HardwareTypeScriptsAndKeys {
    public String[] applications;
    public List<HardwareTypeScript> scripts;
    public List<HardwareTypeKey> keys;
}
