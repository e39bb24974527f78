// Stand-in for the MorphoSmart device SDK's USBManager (a device SDK that no registry serves):
// holds the context through which the SDK reaches Android's USB service.
package com.morpho.android.usb;

import android.content.Context;

public class USBManager {
    public static Context context;

    private static final USBManager instance = new USBManager();

    public static USBManager getInstance() {
        return instance;
    }

    /** The stand-in asks for no permission: the sensors it uses are those already permitted. */
    public void initialize(Context context, String permissionAction, boolean requestPermission) {
        USBManager.context = context;
    }
}
