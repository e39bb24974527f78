/*
 * Checks that AppBatteryManager takes the charge and charging state from the sticky
 * ACTION_BATTERY_CHANGED broadcast. Each send replaces the sticky intent, so the second reading
 * shows the new level and status.
 */
package pelnoto.com.pelnoto_shared.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.morpho.android.usb.USBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pelnoto.com.pelnoto_shared.sensor.MorphoTabletFPSensorDevice;

@RunWith(RobolectricTestRunner.class)
public class AppBatteryManagerTest {
    @Test
    public void givesChargeAndChargingStateFromTheBatteryBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        USBManager.getInstance().initialize(app, MorphoTabletFPSensorDevice.getUSBAction(), true);
        AppBatteryManager battery = new AppBatteryManager();

        battery(app, 45, BatteryManager.BATTERY_STATUS_CHARGING);
        // The level of 45 on a scale of 100 is shown as "45%".
        assertEquals("45%", battery.getBatteryLevelAsPercentString());
        assertTrue(battery.isCharging());
        // Both the level and the status change, so the second pair of asserts proves the manager
        // reads the latest broadcast.
        battery(app, 44, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals("44%", battery.getBatteryLevelAsPercentString());
        assertFalse(battery.isCharging());
    }

    private static void battery(Application app, int level, int status) {
        // With EXTRA_SCALE at 100, the level is already a percentage.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
    }
}
