/*
 * Callers set the scan interval and filters through start(int, String), register IWifiListener
 * objects, then start(). start() turns Wi-Fi on if needed, registers each of three receivers once
 * and triggers a first scan. Each result set runs WifiReceiver, which picks an access point and
 * arms an RTC_WAKEUP alarm; AlarmReceiver starts the next scan when the alarm fires. Scanning
 * continues as a chain of result, alarm and scan until stop() unregisters the receivers and
 * cancels the alarm. Listeners are called from the receivers while the listener-list lock is held,
 * and both the BSSID and the Wi-Fi state are deduplicated so only changes reach them.
 */
package com.miverel.esafemepro.managers.indoor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.miverel.esafemepro.models.WifiParameters;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reports the strongest visible access point, optionally restricted to SSIDs containing one of the
 * comma-separated filter names. It rescans by an alarm after each result set. Wi-Fi being turned
 * off or on is reported too.
 */
public class WifiDetector {
    private static final String TAG = WifiDetector.class.getSimpleName();
    private static final String ACTION_ALARM_INDOOR = "com.miverel.esafemepro.ALARM_INDOOR";

    private WifiReceiver wifiReceiver;
    private WifiStateReceiver wifiStateReceiver;
    /**
     * Last Wi-Fi state reported to listeners; null means none has been reported yet, which lets
     * the next notifyWifiState call through.
     */
    private Boolean wifi;
    private boolean running = false;
    private WifiParameters parameters = new WifiParameters();
    private final List<IWifiListener> listeners = new ArrayList<IWifiListener>();
    /**
     * BSSID last sent to onWifiDetected. A scan notifies only when its best access point differs
     * from this value, and start() clears it so the first result after each start is reported
     * again.
     */
    private String bssid = "";
    private Context context;

    public WifiDetector(Context context) {
        this.context = context;
    }

    public final WifiParameters getParameters() {
        synchronized (this) {
            return parameters;
        }
    }

    public final void addListener(IWifiListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(IWifiListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private AlarmReceiver alarmReceiver;

    /**
     * Scans every scanInterval seconds, keeping the networks whose SSID holds one of the
     * comma-separated filters (all when empty).
     */
    public void start(int scanInterval, String filters) {
        getParameters().setScanInterval(scanInterval);
        getParameters().setFilters(filters);
        start();
    }

    /**
     * True when Wi-Fi is on.
     */
    public boolean isWifi() {
        WifiManager wifiMng = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiMng.isWifiEnabled();
    }

    public void start() {
        Log.i(TAG, "Start location by WIFI");
        bssid = "";

        WifiManager wifiMng = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wifiMng.isWifiEnabled()) {
            // setWifiEnabled does not wait for the radio, so the isWifiEnabled read below can
            // still be false; WifiStateReceiver later reports the enabled state and starts a scan.
            wifiMng.setWifiEnabled(true);
        }
        // The state is reported on every start, then only its changes
        wifi = null;
        notifyWifiState(wifiMng.isWifiEnabled());

        // Each receiver is registered only while its field is null, so calling start() again while
        // running rescans and re-reports the state without duplicate registrations.
        if (alarmReceiver == null) {
            alarmReceiver = new AlarmReceiver();
            IntentFilter intentFilter = new IntentFilter(ACTION_ALARM_INDOOR);
            context.registerReceiver(alarmReceiver, intentFilter);
        }

        if (wifiStateReceiver == null) {
            wifiStateReceiver = new WifiStateReceiver();
            context.registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        }

        if (wifiReceiver == null) {
            wifiReceiver = new WifiReceiver();
            IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            context.registerReceiver(wifiReceiver, intentFilter);
        }

        wifiMng.startScan();

        running = true;
    }

    public void stop() {
        Log.i(TAG, "Stop location by WIFI");

        if (wifiReceiver != null) {
            context.unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }

        if (alarmReceiver != null) {
            context.unregisterReceiver(alarmReceiver);
            alarmReceiver = null;
            // The pending rescan no longer wakes the device; start() scans and sets it again.
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(context, 0, new Intent(ACTION_ALARM_INDOOR), 0));
        }

        if (wifiStateReceiver != null) {
            context.unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }

        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    private void startTimeout(int referenceTime) {
        Intent intent = new Intent(ACTION_ALARM_INDOOR);
        // Request code 0 and the same action make this the same PendingIntent that stop() rebuilds
        // to cancel, and cancelling before set leaves at most one pending rescan.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);

        Date date = new Date();
        // referenceTime is in milliseconds. A scan interval of 30 arrives as 30000, so the alarm
        // fires 30 s from now and wakes the device if it is asleep.
        date.setTime(System.currentTimeMillis() + referenceTime);
        am.set(AlarmManager.RTC_WAKEUP, date.getTime(), sender);
    }

    private class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            WifiManager wifiMng = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> results = wifiMng.getScanResults();

            if (results == null) {
                return;
            }

            Log.i(TAG, "Wifi scan results :");

            // Looking for the nearest Wifi BSSID
            int max = -1000;
            // Local best candidate, shadowing the field that holds the last reported BSSID; max
            // starts far below normal dBm levels, so the first usable result wins.
            String bssid = "";
            for (ScanResult result : results) {
                Log.i(TAG, result.SSID + " " + result.BSSID + " " + result.level);
                // Don't use 00:00:00:00:00:00 for WIFI scan
                if (!result.BSSID.equals("00:00:00:00:00:00") && result.level != 0 && result.level > max) {
                    // No wifi filter
                    String filter = getParameters().getFilters();
                    // With an empty filter every usable result competes. With filters set, results
                    // with an empty SSID are skipped.
                    if (filter.equals("")) {
                        bssid = result.BSSID;
                        max = result.level;
                    } else if (!result.SSID.equals("")) {
                        // Example with filters "home,office" and SSID "office-5G": the first pass
                        // splits off "home", which is not contained, so filter becomes "office".
                        // The second pass finds no comma, matches, takes this result and empties
                        // filter to leave the loop. Matching is by case-sensitive substring.
                        while (!filter.equals("")) {
                            // Split off the first SSID name, keeping the remaining ones
                            String remaining;
                            int pos = filter.indexOf(',');
                            if (pos != -1) {
                                String first = filter.substring(0, pos);
                                remaining = filter.substring(pos + 1);
                                filter = first;
                            } else {
                                remaining = "";
                            }

                            if (result.SSID.contains(filter)) {
                                bssid = result.BSSID;
                                max = result.level;

                                filter = "";
                                continue;
                            }

                            filter = remaining;
                        }
                    }
                }
            }

            //If the nearest Wifi is not yet the current Wifi then switch ...
            if (!bssid.equals(WifiDetector.this.bssid) && !bssid.equals("")) {
                WifiDetector.this.bssid = bssid;
                synchronized (listeners) {
                    for (IWifiListener listener : listeners)
                        listener.onWifiDetected(WifiDetector.this.bssid);
                }
            }

            // The next scan is armed only after results arrive, so the period is roughly the
            // interval plus the scan time. Results from scans started elsewhere also arrive here
            // and re-arm the alarm.
            startTimeout(getParameters().getScanInterval() * 1000);
        }
    }

    private void notifyWifiState(boolean enabled) {
        // Comparing the Boolean field with the boolean unboxes wifi, which works only because null
        // is checked first.
        if (wifi != null && wifi == enabled) {
            return;
        }
        wifi = enabled;
        synchronized (listeners) {
            for (IWifiListener listener : listeners) {
                if (enabled) {
                    listener.onWifiEnabled();
                } else {
                    listener.onWifiDisabled();
                }
            }
        }
    }

    private class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                notifyWifiState(true);
                // Scans failed while Wi-Fi was off, so the loop starts again
                ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).startScan();
            } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                notifyWifiState(false);
            }
        }
    }

    private class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_ALARM_INDOOR)) {
                WifiManager wifiMng = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                wifiMng.startScan();
            }
        }
    }

    //--------------------------------------------------------------------------------------------------
//	Listener
//--------------------------------------------------------------------------------------------------
    public interface IWifiListener {
        void onWifiDetected(String bssid);

        void onWifiEnabled();

        void onWifiDisabled();
    }
}
