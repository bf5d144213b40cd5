/*
 * Feeds synthetic iBeacon scan results into BeaconLocationManager's scan callback. It checks which
 * beacon is reported, the battery level and the no-beacon notice. The callback is taken from the
 * Bluetooth LE scanner shadow after start(). Time is advanced on the main looper so the periodic
 * report and the no-beacon timeout run.
 */
package com.miverel.esafemepro.managers.indoor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeaconLocationManagerTest {
    private static final String NEAR = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    private static final String FAR = "E2C56DB5-0000-48D2-B060-D0F5A71096E1";

    /**
     * Listener events in arrival order: a uuid, "uuid:percentage" for a battery level, or "none".
     */
    private final List<String> heard = new ArrayList<>();

    /** An iBeacon advertisement, with the battery level in the Battery service data when >= 0 **/
    private static ScanResult advertisement(BluetoothAdapter adapter, String uuid, int rssi, int battery) {
        byte[] id = new byte[16];
        String hex = uuid.replace("-", "");
        // Parses the 32 hex digits two at a time: "E2" becomes 0xE2, stored as the signed byte
        // -30.
        for (int i = 0; i < 16; i++) {
            id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // With a battery level the array is 35 bytes instead of 30, to hold the battery structure
        // as well. Any byte not written stays 0.
        byte[] bytes = new byte[battery >= 0 ? 35 : 30];
        int i = 0;
        bytes[i++] = 26;
        bytes[i++] = (byte) 0xFF;
        bytes[i++] = 0x4C;
        bytes[i++] = 0x00;
        bytes[i++] = 0x02;
        bytes[i++] = 0x15;
        System.arraycopy(id, 0, bytes, i, 16);
        i += 16;
        // These bytes stay 0 because the array is new.
        i += 5; // major, minor, tx power
        if (battery >= 0) {
            bytes[i++] = 4;
            bytes[i++] = 0x16;
            bytes[i++] = 0x0F;
            bytes[i++] = 0x18;
            bytes[i] = (byte) battery;
        }
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(bytes), rssi, 0L);
    }

    @Test
    public void nearestAboveThresholdThenNoBeacon() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);

        BeaconLocationManager beaconLocationManager = new BeaconLocationManager(app);
        beaconLocationManager.addListener(new BeaconLocationManager.IBeaconLocationListener() {
            @Override
            public void onLocationUpdated(String uuid) {
                heard.add(uuid);
            }

            @Override
            public void onBatteryLevelUpdated(String uuid, int percentage) {
                heard.add(uuid + ":" + percentage);
            }

            @Override
            public void onNoBeaconDetected() {
                heard.add("none");
            }
        });
        // The checks below bear out these arguments: reports after 500 ms, a -80 threshold, an
        // average over the last 2 samples and a 10 s no-beacon delay.
        beaconLocationManager.start(500, -80, 2, 10);
        // The callback that start() registered with the scanner shadow is taken and driven by
        // hand.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();

        // FAR's strongest sample is not its average over the last 2, which is under the threshold
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(adapter, FAR, -40, -1));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(adapter, FAR, -90, -1));
        // FAR averages (-90 + -90) / 2 = -90, which is under -80, even though its first sample of
        // -40 was the strongest heard.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(adapter, FAR, -90, -1));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(adapter, NEAR, -70, 80));
        // NEAR averages (-70 + -74) / 2 = -72, which is above -80. So NEAR is reported, together
        // with the battery level of 80 its advertisements carry.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(adapter, NEAR, -74, 80));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The location comes before the battery level for the same beacon.
        assertEquals(List.of(NEAR, NEAR + ":80"), heard);

        // Nothing heard any more: no-beacon once the 10 s have passed, and only once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // At 9.5 s the no-beacon timeout has not yet run.
        assertEquals(2, heard.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Twenty more seconds span two 10 s periods, yet "none" appears only once.
        assertEquals(List.of(NEAR, NEAR + ":80", "none"), heard);
        beaconLocationManager.stop();
    }
}
