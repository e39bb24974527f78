// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// One message of a command to its Observer: type 1 a prompt code (Integer), type 2 a live image
// (byte[]: a 12-byte header, then the gray pixels), type 3 an image quality (Integer).
package com.morpho.morphosmart.sdk;

public class CallbackMessage {
    private final int messageType;
    private final Object message;

    CallbackMessage(int messageType, Object message) {
        this.messageType = messageType;
        this.message = message;
    }

    public int getMessageType() {
        return messageType;
    }

    public Object getMessage() {
        return message;
    }
}
