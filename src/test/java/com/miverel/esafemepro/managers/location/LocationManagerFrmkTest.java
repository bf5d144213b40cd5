/*
 * Runs LocationManagerFrmk against the platform LocationManager shadow. A simulated GPS fix and a
 * series of provider switches must reach the listener as positions and as enabled or disabled
 * notices. Nothing may arrive after stopLocationUpdates().
 */
package com.miverel.esafemepro.managers.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerFrmkTest {
    /**
     * Listener events in order: "lat,lon" for a fix, "on" or "off" for provider availability.
     */
    private final List<String> heard = new ArrayList<>();

    private final LocationManager.ILocationListener listener = new LocationManager.ILocationListener() {
        @Override
        public void onLocationUpdated(Location location) {
            heard.add(location.getLatitude() + "," + location.getLongitude());
        }

        @Override
        public void onLocationProvidersEnabled() {
            heard.add("on");
        }

        @Override
        public void onLocationProvidersDisabled() {
            heard.add("off");
        }
    };

    private static void setProvider(ShadowLocationManager platform, String provider, boolean enabled) {
        platform.setProviderEnabled(provider, enabled);
        // Idling after each switch delivers that change before the next one, so no transition
        // merges with the following one.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void positionsAndProviderChangesReachListener() {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted so that startLocationUpdates can succeed and return true.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager platform = shadowOf((android.location.LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
        platform.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        platform.setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);

        LocationManagerFrmk locationManager = new LocationManagerFrmk(app);
        locationManager.addListener(listener);
        // GPS is already on, so starting reports "on" first.
        assertTrue(locationManager.startLocationUpdates(30, 100));

        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(-73.6);
        fix.setTime(System.currentTimeMillis());
        platform.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // Network on while GPS is on changes nothing; GPS off leaves network: still on
        setProvider(platform, android.location.LocationManager.NETWORK_PROVIDER, true);
        setProvider(platform, android.location.LocationManager.GPS_PROVIDER, false);
        // "off" is reported only once both providers are off.
        setProvider(platform, android.location.LocationManager.NETWORK_PROVIDER, false);
        // Turning GPS back on gives "on" again.
        setProvider(platform, android.location.LocationManager.GPS_PROVIDER, true);

        locationManager.stopLocationUpdates();
        // After stop, this second fix must not reach the listener.
        platform.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // Only four events arrive, because turning network on and then GPS off changed nothing.
        assertEquals(List.of("on", "45.5,-73.6", "off", "on"), heard);
    }
}
