/*
 * Serves fixed scan results through the Wi-Fi shadow, starts WifiDetector with an SSID filter list
 * and checks the order of its reports. The expected order is Wi-Fi on, then the chosen network's
 * BSSID, then Wi-Fi off after a state broadcast.
 */
package com.miverel.esafemepro.managers.indoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiDetectorTest {
    private final List<String> heard = new ArrayList<>();

    /**
     * Only SSID, BSSID and signal level are set, and the public fields are written directly.
     */
    private static ScanResult network(String ssid, String bssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = level;
        return result;
    }

    @Test
    public void strongestFilteredNetworkThenWifiOff() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager shadowWifi = shadowOf(wifiManager);
        shadowWifi.setWifiState(WifiManager.WIFI_STATE_ENABLED);
        // A later filter holds the first one followed by a comma: "x,ox,lab"
        shadowWifi.setScanResults(List.of(
                network("street", "00:11:22:33:44:01", -30),
                network("lab-1", "00:11:22:33:44:02", -60),
                network("lab-2", "00:11:22:33:44:03", -50),
                network("lab", "00:00:00:00:00:00", -20)));

        WifiDetector wifiDetector = new WifiDetector(app);
        wifiDetector.addListener(new WifiDetector.IWifiListener() {
            @Override
            public void onWifiDetected(String bssid) {
                heard.add(bssid);
            }

            @Override
            public void onWifiEnabled() {
                heard.add("on");
            }

            @Override
            public void onWifiDisabled() {
                heard.add("off");
            }
        });
        // The filter list is comma-separated. With the results above, lab-2 at -50 wins over lab-1
        // at -60, while the stronger street and lab entries are not reported.
        wifiDetector.start(30, "x,ox,lab");
        // Idling the main looper runs what start() posted before the Wi-Fi state changes.
        shadowOf(Looper.getMainLooper()).idle();

        shadowWifi.setWifiState(WifiManager.WIFI_STATE_DISABLED);
        // Both the shadow state and the broadcast extra say disabled, so the detector sees Wi-Fi
        // off whichever one it reads.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("on", "00:11:22:33:44:03", "off"), heard);
        // isWifi() follows the last state the detector saw.
        assertFalse(wifiDetector.isWifi());
        wifiDetector.stop();
    }
}
