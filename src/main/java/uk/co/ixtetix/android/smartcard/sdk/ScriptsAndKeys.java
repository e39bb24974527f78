package uk.co.ixtetix.android.smartcard.sdk;

import uk.co.ixtetix.android.smartcard.sdk.models.response.HardwareTypeScript;

/**
 * A script of a scheme's metadata and the physical keys it authenticates with, as
 * NFCScriptHandler loads them. Either may be null.
 */
class ScriptsAndKeys {
    final PhysicalKeys physicalKeys;
    final HardwareTypeScript readScript;

    ScriptsAndKeys(PhysicalKeys physicalKeys, HardwareTypeScript readScript) {
        this.physicalKeys = physicalKeys;
        this.readScript = readScript;
    }
}
