package uk.co.ixtetix.android.smartcard.sdk.models.response;

import java.util.List;

/**
 * A script run on a card ("Offline Read", "Validate"): its operations in order.
 */
public class HardwareTypeScript {
    public String type;
    public ScriptData data;

    public static class ScriptData {
        public List<Operation> operations;
    }

    public static class Operation {
        /** jcop.select, jcop.init_update, jcop.ext_auth, jcop.read_combine_data or jcop.send_apdu. */
        public String name;
        public boolean optional;
        public boolean yields_data;
        public int data_block_index;
        public OperationMetadata metadata;
    }

    public static class OperationMetadata {
        /** Hex. */
        public String aid;
        public int keySetVersion;
        /** Hex. */
        public String[] apduCommands;
    }
}
