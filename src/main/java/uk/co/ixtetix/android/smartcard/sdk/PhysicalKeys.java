/*
 * Builds versioned key sets from hardware key records decrypted through the Android keystore, then
 * looks up MAC and session keys by version. Lookups scan the list and use the first set whose
 * version matches, and getMACTDESKey and getSessionTDESKey widen a stored 16-byte key into 24-byte
 * triple DES form.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import uk.co.ixtetix.android.smartcard.sdk.models.KeySet;
import uk.co.ixtetix.android.smartcard.sdk.models.response.HardwareTypeKey;
import uk.co.ixtetix.android.smartcard.sdk.models.response.HardwareTypeKeyData;

public class PhysicalKeys {

    private List<KeySet> mKeySets = new ArrayList<>();

    /**
     * Set by create when any record fails in decryption or KeySet creation; the remaining records
     * still load.
     */
    public boolean keysetLoadErrors = false;

    public boolean exists(int version) {
        for (KeySet set : mKeySets) {
            if (set.version == version) {
                return true;
            }
        }
        return false;
    }

    private byte[] getMacKey(int version) {
        for (KeySet set : mKeySets) {
            if (set.version == version) {
                return set.macKey;
            }
        }
        return null;
    }

    /**
     * Copies bytes 0–15, then bytes 0–7 again at offset 16, giving K1|K2|K1 for two-key triple
     * DES; a key shorter than 16 bytes makes arraycopy throw. Returns null for an unknown version.
     */
    public byte[] getMACTDESKey(int version) {
        byte[] mac = getMacKey(version);
        if (mac == null) {
            return null;
        } else {
            byte[] tdesKey = new byte[24];
            System.arraycopy(mac, 0, tdesKey, 0, 16);
            System.arraycopy(mac, 0, tdesKey, 16, 8);
            return tdesKey;
        }
    }

    private byte[] getSessionKey(int version) {
        for (KeySet set : mKeySets) {
            if (set.version == version) {
                return set.sessionKey;
            }
        }
        return null;
    }

    public byte[] getSessionTDESKey(int version) {
        byte[] sessionKey = getSessionKey(version);
        if (sessionKey == null) {
            return null;
        }
        byte[] tdesKey = new byte[24];
        System.arraycopy(sessionKey, 0, tdesKey, 0, 16);
        System.arraycopy(sessionKey, 0, tdesKey, 16, 8);
        return tdesKey;
    }

    /**
     * A null list returns null and an empty list an empty instance; records without data are
     * skipped, and each decrypted record becomes a KeySet tagged with its data version.
     */
    public static PhysicalKeys create(Context ctx, String keystoreEntryAlias, List<HardwareTypeKey> hardwareTypeKeys) {
        if (hardwareTypeKeys == null) {
            return null;
        }
        if (hardwareTypeKeys.size() == 0) {
            // No keys yet so not an error.
            return new PhysicalKeys();
        }
        PhysicalKeys keys = new PhysicalKeys();
        for(HardwareTypeKey key : hardwareTypeKeys) {
            HardwareTypeKeyData keyData = key.data;
            if (keyData==null) {
                continue;
            }
            try {
                byte[] data = KeyStoreHelper.decryptData(ctx, keystoreEntryAlias, keyData.keyData);
                keys.mKeySets.add(KeySet.create(data, key.data.version));
            } catch (Exception e) {
                keys.keysetLoadErrors = true;
            }
        }
        return keys;
    }
}
