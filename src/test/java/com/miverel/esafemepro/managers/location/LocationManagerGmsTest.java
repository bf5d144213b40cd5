package com.miverel.esafemepro.managers.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerGmsTest {
    @Test
    public void stopEndsThePlayServicesCheckTimer() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManagerGms locationManager = new LocationManagerGms(app);
        assertTrue(locationManager.startLocationUpdates(30, 100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        locationManager.stopLocationUpdates();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The 1 s Play services check was the last thing left on the main looper
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
