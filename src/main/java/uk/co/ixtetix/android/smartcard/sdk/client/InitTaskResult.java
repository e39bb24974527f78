package uk.co.ixtetix.android.smartcard.sdk.client;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumVersionStatus;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.InitException;

/**
 * Outcome of init: the server's time drift and QR warning threshold (null when not known), the
 * app versions the server asks for, whether to upgrade, and an error that did not stop init.
 */
public class InitTaskResult {
    public Long timeDriftMillis;
    public Long timeWarningThresholdSeconds;
    public String desiredVersion;
    public String requiredVersion;
    public enumVersionStatus versionStatus;
    public InitException initException;

    public InitTaskResult() {
    }

    public InitTaskResult(Long timeDriftMillis, Long timeWarningThresholdSeconds, String desiredVersion, String requiredVersion, enumVersionStatus versionStatus, InitException initException) {
        this.timeDriftMillis = timeDriftMillis;
        this.timeWarningThresholdSeconds = timeWarningThresholdSeconds;
        this.desiredVersion = desiredVersion;
        this.requiredVersion = requiredVersion;
        this.versionStatus = versionStatus;
        this.initException = initException;
    }
}
