package pelnoto.com.pelnoto_shared.info;

import com.morpho.morphosmart.sdk.StrategyAcquisitionMode;

/**
 * Process-wide sensor settings and the sensor's last known count of used records. It is created
 * eagerly, so getInstance never returns null.
 */
public class ProcessInfo {
    private static final ProcessInfo processInfo = new ProcessInfo();

    /**
     * The matching level (false acceptance level) that verifyMatch asks for, the same as the
     * level verify uses.
     */
    private final int matchingThreshold = 5;
    private final StrategyAcquisitionMode strategyAcquisitionMode = StrategyAcquisitionMode.MORPHO_STANDARD_ACQUISITION_MODE;
    private Long currentNumberOfUsedRecordValue = 0L;

    private ProcessInfo() {
    }

    public static ProcessInfo getInstance() {
        return processInfo;
    }

    public int getMatchingThreshold() {
        return matchingThreshold;
    }

    public StrategyAcquisitionMode getStrategyAcquisitionMode() {
        return strategyAcquisitionMode;
    }

    public void setCurrentNumberOfUsedRecordValue(Long currentNumberOfUsedRecordValue) {
        this.currentNumberOfUsedRecordValue = currentNumberOfUsedRecordValue;
    }
}
