/*
 * Runs GeofenceDetector on simulated location updates. loneworker.xml defines two areas,
 * LoneWorkerParameters loads them, and the detector is given them in the form PtiController reads.
 * LocationManagerFrmk is started on a GPS provider enabled in Robolectric's location shadow. Each
 * simulated fix is followed by a 2 s idle so it passes the update interval. The test expects one
 * "out" when the phone leaves area 1 and one "in" when it comes back, and nothing after stop().
 */
package com.miverel.esafemepro.pti;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.miverel.esafemepro.managers.location.LocationManagerFrmk;
import com.miverel.esafemepro.models.Area;
import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.utils.StringParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceDetectorTest {

    /** As PtiController reads an area **/
    private static Area area(String setting) {
        // Four groups: a single digit, two signed decimals and a whole number. A setting like
        // 1,0.5,-0.5,200 gives 1, 0.5, -0.5 and 200, in that order.
        String[] a = StringParser.parse("(\\d{1}),([-+]?[0-9]*\\.?[0-9]+),([-+]?[0-9]*\\.?[0-9]+),(\\d+)", setting);
        return new Area(Integer.parseInt(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]), Integer.parseInt(a[3]));
    }

    private static void moveTo(ShadowLocationManager platform, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Both the wall time and the elapsed-realtime time are taken from the current clocks,
        // which move forward with every idle.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        platform.simulateLocation(fix);
        // Past the 1 s update interval
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void leavingAnAreaAndComingBackRaisesOutThenIn() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), "loneworker.xml"))) {
            writer.write("<xmlLONEWORKER><geofenceEnable>1</geofenceEnable><geofenceUndefArea>0</geofenceUndefArea>"
                    + "<geofenceArea1>1,45.5,-73.6,200</geofenceArea1><geofenceArea2>1,48.85,2.35,500</geofenceArea2></xmlLONEWORKER>");
        }
        LoneWorkerParameters parameters = LoneWorkerParameters.getInstance(app);
        parameters.load();

        // Granted and enabled before startLocationUpdates, so the updates it asks for come from
        // this shadow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager platform = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        platform.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationManagerFrmk locationManager = new LocationManagerFrmk(app);
        // The first argument is the 1 s interval that the 2 s idle in moveTo() clears.
        locationManager.startLocationUpdates(1, 100);

        List<String> heard = new ArrayList<>();
        GeofenceDetector geofenceDetector = new GeofenceDetector(locationManager);
        geofenceDetector.addListener(new GeofenceDetector.IGeofenceListener() {
            @Override
            public void onGeofenceOutDetected() {
                heard.add("out");
            }

            @Override
            public void onGeofenceInDetected() {
                heard.add("in");
            }
        });
        // The detector's settings are filled through getParameters() before start().
        geofenceDetector.getParameters().setUndefArea(parameters.getGeofenceUndefArea());
        geofenceDetector.getParameters().setArea1(area(parameters.getGeofenceArea1()));
        geofenceDetector.getParameters().setArea2(area(parameters.getGeofenceArea2()));
        geofenceDetector.start();

        // Inside area 1, 1 km north of it twice, back in (about 100 m from its centre)
        moveTo(platform, 45.5, -73.6);
        // 0.009 degrees of latitude is about 1 km (roughly 111 km per degree), well past the 200
        // of area 1. This fix gives "out", and the next fix, still outside, adds nothing.
        moveTo(platform, 45.509, -73.6);
        moveTo(platform, 45.51, -73.6);
        // 0.0009 degrees is about 100 m, within 200, so this fix gives "in".
        moveTo(platform, 45.5009, -73.6);
        // After stop(), a fix outside area 1 must add nothing.
        geofenceDetector.stop();
        moveTo(platform, 45.509, -73.6);

        assertEquals(List.of("out", "in"), heard);
        locationManager.stopLocationUpdates();
    }
}
