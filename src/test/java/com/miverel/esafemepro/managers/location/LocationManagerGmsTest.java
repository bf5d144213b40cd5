/*
 * Checks the Play services side of LocationManagerGms: stopping must remove its pending checks and
 * receivers, and missing Play services must be reported once. Each test starts the manager through
 * started(), then advances the main looper's clock to run its timers.
 */
package com.miverel.esafemepro.managers.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerGmsTest {
    private final List<String> heard = new ArrayList<>();

    /**
     * Only the Play services notice is recorded; position and provider callbacks are ignored in
     * these tests.
     */
    private final LocationManager.ILocationListener listener = new LocationManager.ILocationListener() {
        @Override
        public void onLocationUpdated(Location location) {
        }

        @Override
        public void onLocationProvidersEnabled() {
        }

        @Override
        public void onLocationProvidersDisabled() {
        }

        @Override
        public void onPlayServicesNotAvailable() {
            heard.add("no play services");
        }
    };

    private LocationManagerGms started() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManagerGms locationManager = new LocationManagerGms(app);
        locationManager.addListener(listener);
        // Start must succeed with the permission granted, or the later checks would test nothing.
        assertTrue(locationManager.startLocationUpdates(30, 100));
        return locationManager;
    }

    @Test
    public void stopEndsThePlayServicesCheckTimer() {
        LocationManagerGms locationManager = started();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        locationManager.stopLocationUpdates();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The 1 s Play services check was the last thing left on the main looper
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void missingPlayServicesAreToldOnceAfterFiveChecks() {
        // Lets alarms set through AlarmManager fire as the main looper's clock advances, so the
        // checks spaced by alarms run.
        ShadowAlarmManager.setAutoSchedule(true);
        LocationManagerGms locationManager = started();
        // Play services stay missing: checks at 0, 30, 60, 90 and 120 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        locationManager.stopLocationUpdates();
        // Five failed checks within three minutes give a single notice.
        assertEquals(List.of("no play services"), heard);
    }

    @Test
    public void restartLeavesNoProviderReceiverAfterStop() {
        LocationManagerGms locationManager = started();
        // RestartLocation is called while updates run, and 25 s of idling lets whatever it
        // scheduled run before stop.
        locationManager.RestartLocation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        locationManager.stopLocationUpdates();
        // No receiver for provider changes may stay registered once stopped, even after a restart.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(android.location.LocationManager.PROVIDERS_CHANGED_ACTION)));
    }
}
