/*
 * The scan callback fills a map of sightings keyed by UUID, each holding a sliding window of RSSI
 * samples and the time it was last heard. A check that runs every period on the main looper drops
 * the stale sightings, picks the nearest one, and notifies the listeners only when something
 * changes. start() resets all state and stops any earlier scan, so it can be called again to
 * change the settings. stop() ends both the scan and the check loop.
 */
package com.miverel.esafemepro.managers.indoor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.miverel.esafemepro.models.Beacon;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Scans the BLE iBeacons and reports the nearest one: the strongest RSSI, averaged over the last
 * samples of each beacon, at or above the threshold. The UUID is the iBeacon proximity UUID
 * ("XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX", upper case); the battery level is the first byte of the
 * advertised Battery service (0x180F) data. When no beacon is near for the timeout, that is
 * reported once.
 */
@SuppressWarnings("MissingPermission")
public class BeaconLocationManager {
    private static final String TAG = BeaconLocationManager.class.getSimpleName();

    /**
     * Company id under which iBeacon frames are carried in the manufacturer-specific data.
     */
    private static final int APPLE_COMPANY_ID = 0x004C;
    /**
     * The 16-bit Battery Service id, 0x180F, expanded with the Bluetooth base UUID.
     */
    private static final ParcelUuid BATTERY_SERVICE = ParcelUuid.fromString("0000180F-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final List<IBeaconLocationListener> listeners = new ArrayList<IBeaconLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Sighting> beacons = new HashMap<String, Sighting>();
    /**
     * Null when stopped or when no LE scanner is available.
     */
    private BluetoothLeScanner scanner;

    private int period;
    private int rssiThreshold;
    private int rssiAverage;
    private long timeout;

    /**
     * The UUID last reported to the listeners; null at start and after no-beacon, so the next near
     * beacon is always reported.
     */
    private String nearest;
    /**
     * -1 means no level has been reported yet for the current nearest beacon.
     */
    private int nearestBatteryLevel;
    /**
     * Set at start, so the no-beacon timeout also counts from start() when nothing is ever heard.
     */
    private long lastDetection;
    /**
     * Makes sure no-beacon is reported only once per absence.
     */
    private boolean noBeacon;

    public BeaconLocationManager(Context context) {
        this.context = context;
    }

    public final void addListener(IBeaconLocationListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(IBeaconLocationListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * @param period        the nearest beacon is checked every period ms
     * @param rssiThreshold the lowest averaged RSSI (dBm) of a near beacon
     * @param rssiAverage   the number of samples averaged
     * @param timeout       seconds without a near beacon before no-beacon is reported
     */
    public void start(int period, int rssiThreshold, int rssiAverage, int timeout) {
        // A restart begins afresh, so the nearest beacon is reported again
        stop();
        Log.i(TAG, "Start beacon scanning");
        this.period = period;
        this.rssiThreshold = rssiThreshold;
        // At least one sample is kept; with 0, the trimming loop would empty the window and the
        // average would be NaN.
        this.rssiAverage = Math.max(1, rssiAverage);
        // Seconds to milliseconds, e.g. 30 becomes 30000.
        this.timeout = timeout * 1000L;
        beacons.clear();
        nearest = null;
        noBeacon = false;
        lastDetection = SystemClock.elapsedRealtime();

        // Bluetooth off: nothing is scanned and no-beacon comes after the timeout
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            // No filters, so every advertisement is delivered and the callback picks out the
            // iBeacon frames itself.
            scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        } else {
            Log.e(TAG, "Bluetooth LE scanner is not available");
        }
        // The check loop runs even without a scanner, so no-beacon is still reported; the first
        // check comes one period after start.
        handler.postDelayed(check, period);
    }

    public void stop() {
        // The check loop is removed even when no scanner was obtained.
        handler.removeCallbacks(check);
        if (scanner != null) {
            Log.i(TAG, "Stop beacon scanning");
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            if (record == null) {
                return;
            }
            // iBeacon: 0x02 0x15, 16 bytes of UUID, major, minor, tx power
            byte[] data = record.getManufacturerSpecificData(APPLE_COMPANY_ID);
            // 18 bytes covers the two header bytes and the 16-byte UUID, which is all that is
            // read; major, minor and tx power are ignored.
            if (data == null || data.length < 18 || data[0] != 0x02 || data[1] != 0x15) {
                return;
            }
            ByteBuffer buffer = ByteBuffer.wrap(data, 2, 16);
            // Two big-endian longs make up the UUID: bytes 00 11 22 33 44 55 66 77 88 99 AA BB CC
            // DD EE FF give "00112233-4455-6677-8899-AABBCCDDEEFF".
            String uuid = new UUID(buffer.getLong(), buffer.getLong()).toString().toUpperCase(Locale.ROOT);

            Sighting sighting = beacons.get(uuid);
            if (sighting == null) {
                sighting = new Sighting(uuid);
                beacons.put(uuid, sighting);
            }
            sighting.rssi.add(result.getRssi());
            // A sliding window: with rssiAverage 3, samples -70, -72, -80 followed by -60 drop
            // -70, and the average becomes (-72 - 80 - 60) / 3 ≈ -70.7.
            while (sighting.rssi.size() > rssiAverage) {
                sighting.rssi.removeFirst();
            }
            sighting.lastSeen = SystemClock.elapsedRealtime();

            byte[] battery = record.getServiceData(BATTERY_SERVICE);
            if (battery != null && battery.length > 0) {
                // Masking reads the byte as unsigned, 0 to 255. Advertisements without this data
                // keep the last level.
                sighting.beacon.setBatteryLevel(battery[0] & 0xFF);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "Beacon scan failed: " + errorCode);
        }
    };

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            Sighting best = null;
            // The explicit iterator allows expired sightings to be removed during the loop.
            for (Iterator<Sighting> it = beacons.values().iterator(); it.hasNext(); ) {
                Sighting sighting = it.next();
                // A beacon not heard for the timeout is gone
                if (now - sighting.lastSeen > timeout) {
                    it.remove();
                } else if (sighting.average() >= rssiThreshold && (best == null || sighting.average() > best.average())) {
                    best = sighting;
                }
            }

            if (best != null) {
                lastDetection = now;
                noBeacon = false;
                String uuid = best.beacon.getUuid();
                // Listeners hear only a change of the nearest beacon, not every check.
                if (!uuid.equals(nearest)) {
                    nearest = uuid;
                    // Reset so that the new nearest beacon's level is always reported, even when
                    // it equals the previous beacon's level.
                    nearestBatteryLevel = -1;
                    synchronized (listeners) {
                        for (IBeaconLocationListener listener : listeners) {
                            listener.onLocationUpdated(uuid);
                        }
                    }
                }
                int batteryLevel = best.beacon.getBatteryLevel();
                // -1 is treated as no known level and is never reported.
                if (batteryLevel != -1 && batteryLevel != nearestBatteryLevel) {
                    nearestBatteryLevel = batteryLevel;
                    synchronized (listeners) {
                        for (IBeaconLocationListener listener : listeners) {
                            listener.onBatteryLevelUpdated(uuid, batteryLevel);
                        }
                    }
                }
            } else if (!noBeacon && now - lastDetection >= timeout) {
                noBeacon = true;
                nearest = null;
                synchronized (listeners) {
                    for (IBeaconLocationListener listener : listeners) {
                        listener.onNoBeaconDetected();
                    }
                }
            }
            // Reschedules itself; only stop(), directly or through start(), removes it.
            handler.postDelayed(this, period);
        }
    };

    /**
     * A beacon's sliding RSSI window and the last time it was heard.
     */
    private static class Sighting {
        final Beacon beacon = new Beacon();
        final LinkedList<Integer> rssi = new LinkedList<Integer>();
        long lastSeen;

        Sighting(String uuid) {
            beacon.setUuid(uuid);
        }

        double average() {
            double sum = 0;
            for (int r : rssi) {
                sum += r;
            }
            // Never divides by zero here: a sighting gets its first sample in the same callback
            // that creates it.
            return sum / rssi.size();
        }
    }

    //--------------------------------------------------------------------------------------------------
//	Listener
//--------------------------------------------------------------------------------------------------
    public interface IBeaconLocationListener {
        /**
         * Called on the main thread, from the check loop, whenever the nearest beacon changes.
         */
        void onLocationUpdated(String uuid);

        void onBatteryLevelUpdated(String uuid, int percentage);

        /**
         * Sent once per absence; a new nearest report comes again after it.
         */
        void onNoBeaconDetected();
    }
}
