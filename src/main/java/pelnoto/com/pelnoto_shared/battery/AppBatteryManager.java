/*
 * Reads the device's battery state from the sticky battery-changed broadcast, using the context
 * held by USBManager, and exposes a charging flag and a whole-number percentage.
 */
package pelnoto.com.pelnoto_shared.battery;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.morpho.android.usb.USBManager;

class AppBatteryManager {
    private IntentFilter iFilter;
    private Intent batteryStatus;

    private float getBatteryLevel() {
        iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver subscribes to nothing; it returns the last sticky battery
        // intent, or null.
        batteryStatus = USBManager.context.registerReceiver(null, iFilter);

        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // Level over scale gives a fraction, for example 45 of 100 gives 0.45.
        return level / (float) scale;
    }

    public boolean isCharging() {
        iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryStatus = USBManager.context.registerReceiver(null, iFilter);

        int status = batteryStatus != null ?  batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS,-1) : -1;

        // A full battery counts as charging, and with no intent the status is -1, so this returns
        // false.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public String getBatteryLevelAsPercentString() {
        float pct = getBatteryLevel() * 100.0f;
        // The cast truncates rather than rounds: 0.999 becomes 99.9 and then "99%".
        int ipct = (int) pct;
        return ipct + "%";
    }
}
