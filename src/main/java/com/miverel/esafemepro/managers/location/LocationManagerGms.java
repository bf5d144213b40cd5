/*
 * Wraps the fused location provider from Google Play services behind the LocationManager base
 * class, forwarding fixes and provider on/off changes to the registered ILocationListener set.
 * startLocationUpdates checks permission, registers two broadcast receivers, requests periodic
 * fixes and starts two Play services health checks; stopLocationUpdates tears these down and
 * clears isRunning. The location flag, the counter of failed checks and the listener list are
 * shared between the start path, the receivers, the alarm and the timers. RestartLocation chains a
 * stop and then a start, with a ten-second wait before each.
 */
package com.miverel.esafemepro.managers.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.miverel.esafemepro.models.ProParameters;
import com.miverel.esafemepro.utils.Alarm;

/**
 * The suppression hides lint missing-permission warnings for the fused calls; the permission
 * itself is checked at run time in startLocationUpdates before any fix is requested.
 */
@SuppressWarnings("MissingPermission")
public class LocationManagerGms extends LocationManager {
    private static final String TAG = LocationManagerGms.class.getSimpleName();

    /**
     * Action passed to Alarm.startRepeating for the 30-second Play services availability check.
     */
    private static final String ACTION_ALARM_CHECK_PLAY_SERVICES = "com.miverel.esafemepro.ALARM_CHECK_PLAY_SERVICES";

    private final Context context;
    private final FusedLocationProviderClient fusedLocationClient;
    /**
     * Non-null only while registered; stopLocationUpdates nulls it, so the next start registers a
     * fresh one.
     */
    private LocationProviderReceiver locationProviderReceiver;
    /**
     * Same lifecycle as locationProviderReceiver: registered once per start, unregistered and
     * nulled on stop.
     */
    private GmsPackageReceiver gmsPackageReceiver;
    /**
     * The one-second availability poll started by startLocationUpdates, then the stop and start
     * stages of RestartLocation.
     */
    private CountDownTimer timerCheckPlayServices, timerCheckPlayServicesRestatLocationStop, timerCheckPlayServicesRestatLocationGo;
    /**
     * Set by RestartLocation and cleared only when its second stage finishes, so a call during the
     * roughly 20-second restart returns at once.
     */
    public boolean bRestartLocationRunning = false;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    private Alarm alarmCheckPlayServices;
    /**
     * Last provider state reported to listeners; LocationProviderReceiver compares against it so
     * only transitions are announced.
     */
    private boolean location;
    /**
     * Consecutive failed checks by the 30-second alarm; reset to 0 by a start, by a successful
     * alarm check, or by the one-second timer once services answer.
     */
    private int cntCheckPlayServicesNotAvailable;

    /**
     * Static, so each new instance replaces the previous instance's handler; its handleMessage
     * only logs.
     */
    public static Handler hRestart = null;

    /**
     * Creates the fused client at once but requests nothing; updates begin only in
     * startLocationUpdates. The no-argument Handler binds to the looper of the constructing
     * thread.
     */
    public LocationManagerGms(Context context) {
        Log.d(TAG, "GmsPackageReceiver - constructor");

        this.context = context;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        location = false;
        hRestart = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, "GmsPackageReceiver - ReinitGPS full2 (restart APP full)");
            }
        };
    }

    /**
     * Returns false for an interval of 0 or below, or when neither fine nor coarse permission is
     * granted. A running manager with the same interval is left untouched; a different interval
     * stops it first, so moving from 30 to 60 seconds re-registers everything.
     */
    @Override
    public boolean startLocationUpdates(int interval, int accuracy) {
        com.miverel.esafemepro.utils.Log.d(TAG, "GmsPackageReceiver - startLocationUpdates call");

        if (interval > 0) {
            if (isRunning) {
                if (LocationManagerGms.this.interval == interval) {
                    return true;
                }
                else {
                    stopLocationUpdates();
                }
            }
            com.miverel.esafemepro.utils.Log.d(TAG, "GmsPackageReceiver - Start location updates with update interval=" + interval + "s");
            LocationManagerGms.this.interval = interval;
            LocationManagerGms.this.accuracy = accuracy;
            // A fresh start clears any failure streak so the five-check threshold counts from zero
            // again.
            cntCheckPlayServicesNotAvailable = 0;

            // Listeners hear the current provider state at once, and location is seeded so
            // LocationProviderReceiver only reports later changes.
            if (isLocationEnabled()) {
                location = true;
                synchronized (listeners) {
                    for (ILocationListener l : listeners) {
                        l.onLocationProvidersEnabled();
                    }
                }
            }
            else {
                location = false;
                synchronized (listeners) {
                    for (ILocationListener l : listeners) {
                        l.onLocationProvidersDisabled();
                    }
                }
            }

            // The LocationProviderReceiver receives any changes of the status of the location providers
            if (locationProviderReceiver == null) {
                locationProviderReceiver = new LocationProviderReceiver();
                context.registerReceiver(locationProviderReceiver, new IntentFilter(android.location.LocationManager.PROVIDERS_CHANGED_ACTION));
            }

            // Either permission is enough; with neither, the method returns false before
            // requesting fixes, isRunning is not set, and the provider receiver registered above
            // stays registered.
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED ) {

                com.miverel.esafemepro.utils.Log.d(TAG, "GmsPackageReceiver - set fusedLocationClient listener");

                // Request for the last current location
                fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                    com.miverel.esafemepro.utils.Log.d(TAG, "GmsPackageReceiver - new location is detected from fusedLocationClient");
                    // Inside this lambda, location is the Location argument, shadowing the boolean
                    // field; a null cached fix means listeners get nothing from this call.
                    if (location != null) {
                        synchronized (listeners) {
                            for (ILocationListener l : listeners) {
                                l.onLocationUpdated(location);
                            }
                        }
                    }
                });

                // Request for the continuous location updates at the specified intervals.
                locationRequest = LocationRequest.create();
                // Seconds become milliseconds in long arithmetic, so 30 gives 30000 ms; an int
                // product would overflow above about 2147483 seconds.
                locationRequest.setInterval(1000l * interval);
                // Fixes may still arrive as often as once per second when the provider has them
                // sooner.
                locationRequest.setFastestInterval(1000l);
                // Priority is always high accuracy; the accuracy argument is only stored in its
                // field.
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                com.miverel.esafemepro.utils.Log.d(TAG, "GmsPackageReceiver - set locationCallback listener");

                // Instantiate the LocationCallback class.
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        com.miverel.esafemepro.utils.Log.d(TAG, "GmsPackageReceiver - new location is detected from locationCallback");
                        // One result can batch several fixes; each is forwarded to every listener
                        // in order.
                        for (Location location : locationResult.getLocations()) {
                            synchronized (listeners) {
                                for (ILocationListener l : listeners) {
                                    l.onLocationUpdated(location);
                                }
                            }
                        }
                    }
                };
                // Receive the location updates through the callback on the current looper
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            }
            else {
                return false;
            }

            // This receiver is used to reconnect to play services after a com.google.android.gms update
            if(gmsPackageReceiver == null) {
                Log.d(TAG, "GmsPackageReceiver - Used to reconnect to play services after com.google.android.gms update");
                gmsPackageReceiver = new GmsPackageReceiver();
                // Package-replaced broadcasts carry a package: URI, so the filter needs this data
                // scheme to match them at all; the receiver then picks out the Play services
                // package.
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
                intentFilter.addDataScheme("package");
                context.registerReceiver(gmsPackageReceiver, intentFilter);
            }

            // Cancelling the earlier alarm keeps a single 30-second check alive across restarts.
            if(alarmCheckPlayServices != null){
                alarmCheckPlayServices.cancel(context);
            }
            alarmCheckPlayServices = new Alarm((context, intent) -> {
                com.miverel.esafemepro.utils.Log.i(TAG, "GmsPackageReceiver - Alarm for checking play services is triggered");
                if (!isPlayServicesAvailable()) {
                    cntCheckPlayServicesNotAvailable++;
                    // Listeners are told only when this callback sees the counter at exactly 5, so
                    // the notice fires once per failure streak. Only this callback raises it.
                    if(cntCheckPlayServicesNotAvailable == 5) {
                        synchronized (listeners) {
                            for (ILocationListener l : listeners) {
                                l.onPlayServicesNotAvailable();
                            }
                        }
                    }
                } else {
                    cntCheckPlayServicesNotAvailable = 0;
                }
            });
            // First check at zero delay, then every 30 seconds, so five straight failures reach
            // the threshold about 120 seconds after the first.
            alarmCheckPlayServices.startRepeating(context, 0L, 30 * 1000L, ACTION_ALARM_CHECK_PLAY_SERVICES);

            // Long.MAX_VALUE makes this tick every second with no practical end; its only effect
            // on state is zeroing the counter as soon as services answer, which can end a streak
            // between two alarm checks.
            timerCheckPlayServices = new CountDownTimer(Long.MAX_VALUE, 1000) {
                @Override
                public void onTick(long l) {
                    if (!isPlayServicesAvailable() ) {
                        Log.d(TAG, "CurrentLocation Play services are not working !");
                    } else {
                        if(cntCheckPlayServicesNotAvailable != 0){
                            Log.d(TAG, "CurrentLocation reinti LocationProviderReceiver");
                        }
                        cntCheckPlayServicesNotAvailable = 0;

                    }
                }

                @Override
                public void onFinish() {
                }
            }.start();

            // Marked running only after every registration above has been made.
            isRunning = true;
            return true;
        }

        return false;
    }

    /**
     * Releases what startLocationUpdates set up and always returns true; on a second call the
     * receiver and alarm steps are skipped because their fields were nulled.
     */
    @Override
    public boolean stopLocationUpdates() {
        com.miverel.esafemepro.utils.Log.d(TAG, "GmsPackageReceiver - Stop location updates");

        if(fusedLocationClient != null){
            fusedLocationClient.removeLocationUpdates(locationCallback);
            com.miverel.esafemepro.utils.Log.d(TAG, "GmsPackageReceiver - Stop location locationCallback");
        }

        if (locationProviderReceiver != null) {
            context.unregisterReceiver(locationProviderReceiver);
            locationProviderReceiver = null;
            com.miverel.esafemepro.utils.Log.d(TAG, "GmsPackageReceiver - Stop location locationProviderReceiver");
        }


        if (gmsPackageReceiver != null) {
            context.unregisterReceiver(gmsPackageReceiver);
            gmsPackageReceiver = null;
        }

        // The timer is cancelled but the field keeps the stopped instance until the next start
        // overwrites it.
        if (timerCheckPlayServices != null) {
            timerCheckPlayServices.cancel();
        }
        if (alarmCheckPlayServices != null) {
            alarmCheckPlayServices.cancel(context);
            // Nulling it makes the cancel check at the next start skip the old alarm.
            alarmCheckPlayServices = null;
        }

        isRunning = false;

        return true;
    }

    /**
     * Reports enabled when either GPS or network is on; GPS off with network on still yields true.
     */
    @Override
    public boolean isLocationEnabled() {
        android.location.LocationManager locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            // provider state unknown, treated as disabled
        }

        try {
            network_enabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            // provider state unknown, treated as disabled
        }

        return gps_enabled || network_enabled;
    }

    /**
     * Only ConnectionResult.SUCCESS counts; any other status, including one that needs an update,
     * gives false.
     */
    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        return googleAPI.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * For the Play services package it polls every five seconds until services answer, then
     * cancels itself; in both branches it only logs.
     */
    private class GmsPackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matching is by substring of the data URI, so any package whose name contains this
            // string also passes.
            if(intent.getData() != null && intent.getData().toString().contains("com.google.android.gms")) {
                // Do the counter down timer until the play services are working
                new CountDownTimer(Long.MAX_VALUE, 5000) {
                    @Override
                    public void onTick(long l) {
                        if (isPlayServicesAvailable()) {
                            // Cancel the timer for checking the play services
                            cancel();
                            Log.d(TAG, "GmsPackageReceiver - Restart location updates (do nothing)");
                        } else {
                            Log.d(TAG, "GmsPackageReceiver - Play services are not working !");
                        }
                    }

                    @Override
                    public void onFinish() {
                    }
                }.start();
            }
        }
    }

    /**
     * Runs on every provider-change broadcast but notifies only when the combined state flips;
     * turning GPS off while network stays on keeps isLocationEnabled true and sends nothing.
     */
    private class LocationProviderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isLocationEnabled()) {
                if (!location) {
                    com.miverel.esafemepro.utils.Log.d(TAG, "location is enabled");
                    location = true;
                    synchronized (listeners) {
                        for (ILocationListener l : listeners) {
                            l.onLocationProvidersEnabled();
                        }
                    }
                }
            } else {
                if (location) {
                    com.miverel.esafemepro.utils.Log.d(TAG, "CurrentLocation location is disabled");
                    location = false;
                    synchronized (listeners) {
                        for (ILocationListener l : listeners) {
                            l.onLocationProvidersDisabled();
                        }
                    }
                }
            }
        }
    }
    /** Worker function for restarting location updates **/
    public void RestartLocation(){
        // Calls made during a running restart return here; the flag is cleared only at the end of
        // the second stage.
        if(bRestartLocationRunning) {
            Log.d(TAG, "GmsPackageReceiver - RestartLocation already running");
            return;
        }

        bRestartLocationRunning = true;
        //stop location
        timerCheckPlayServicesRestatLocationStop = new CountDownTimer(10000, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                /* Stop */
                Log.d(TAG, "GmsPackageReceiver - Restart location updates - 994 - stopLocationUpdates");
                stopLocationUpdates();
                /* Go */
                timerCheckPlayServicesRestatLocationGo = new CountDownTimer(10000, 5000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        //---------- update settings & request --------------
                        startLocationUpdates(ProParameters.getInstance().getGpsTimeInterval(), ProParameters.getInstance().getGpsAccuracy());
                        // Repeats the request with whatever locationRequest and locationCallback
                        // hold after the start call above.
                        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());

                        //--------- receiver -------------
                        // The null check keeps the receiver that startLocationUpdates registered
                        // from being registered a second time.
                        if (locationProviderReceiver == null) {
                            locationProviderReceiver = new LocationProviderReceiver();
                            context.registerReceiver(locationProviderReceiver, new IntentFilter(android.location.LocationManager.PROVIDERS_CHANGED_ACTION));
                        }

                        Log.d(TAG, "GmsPackageReceiver - Restart location updates - 994 - startLocationUpdates & restart provider");
                        // Cleared last, so the next RestartLocation can begin only after this
                        // whole cycle has run.
                        bRestartLocationRunning = false;
                    }
                }.start();
            }
        }.start();
    }

}
