/*
 * Drives the two listeners through Robolectric. The accessibility listener is driven by rewriting
 * the secure setting that lists enabled services and by switching the shadow AccessibilityManager
 * off. The power listener is driven by setting shadow PowerManager state and sending the
 * broadcasts it listens for. Both listeners append to the shared calls list, and the main looper
 * is idled after every change so observers and receivers run before the next step. Each test ends
 * by unlistening and making one more change, which must add nothing.
 */
package com.miverel.esafemepro.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The accessibility and power-save listeners report changes of the system settings they watch.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingListenersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();

    /**
     * The value is a colon-separated list of components. The idle lets the content observer's
     * notification run.
     */
    private void setEnabledServices(String services) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void accessibilityChangesAreReported() {
        AccessibilityServiceStatusListener listener = new AccessibilityServiceStatusListener(app);
        listener.listen(new AccessibilityServiceStatusListener.IAccessibilityServiceStatusListener() {
            public void onAccessibilityServiceEnabled() { calls.add("enabled"); }
            public void onAccessibilityServiceDisabled() { calls.add("disabled"); }
            public void onAccessibilityServiceAvailable() { calls.add("available"); }
            public void onAccessibilityServiceUnavailable() { calls.add("unavailable"); }
        });

        // This app's service appears among others, which is reported as "enabled".
        setEnabledServices("other.app/.Service:" + app.getPackageName() + "/.services.MainAccessService");
        // Changes of other apps' services alone are not reported, and do not count as this app's.
        setEnabledServices(app.getPackageName() + "/.services.MainAccessService");
        // This app's service leaves the list, which is reported as "disabled".
        setEnabledServices("other.app/.Service");
        setEnabledServices("other.app/.Service:third.app/.Service");
        // Switching accessibility off as a whole is reported as "unavailable". "available" is
        // never expected in this sequence.
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();

        listener.unlisten();
        // After unlisten, emptying the list must add no call.
        setEnabledServices("");
        assertEquals(List.of("enabled", "disabled", "unavailable"), calls);
    }

    @Test
    public void powerSaveChangesAreReported() {
        PowerSaveListener listener = new PowerSaveListener(app);
        listener.listen(new PowerSaveListener.IPowerSaveListener() {
            public void onPowerSaveModeEnabled() { calls.add("saver on"); }
            public void onPowerSaveModeDisabled() { calls.add("saver off"); }
            public void onBatteryOptimizationsList() { calls.add("optimized"); }
            public void onNotOnBatteryOptimizationsList() { calls.add("not optimized"); }
        });
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);

        // Power saver on, together with the broadcast, gives "saver on".
        shadowOf(pm).setIsPowerSaveMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // Ignoring battery optimizations for this package means it is off the optimizations list,
        // which is reported as "not optimized".
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        app.sendBroadcast(new Intent("android.os.action.POWER_SAVE_WHITELIST_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        // A change of the list for another app only.
        app.sendBroadcast(new Intent("android.os.action.POWER_SAVE_WHITELIST_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();

        listener.unlisten();
        // After unlisten, turning the saver off must not add "saver off".
        shadowOf(pm).setIsPowerSaveMode(false);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // The repeated whitelist broadcast left this app's state unchanged and added no second
        // "not optimized".
        assertEquals(List.of("saver on", "not optimized"), calls);
    }
}
