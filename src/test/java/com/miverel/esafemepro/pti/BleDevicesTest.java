/*
 * Connects MedallionSosDetector, SmartbandSosDetector and PolarOH1Monitor to devices simulated
 * through Robolectric's Bluetooth shadows. The tests feed them connection changes and
 * characteristic notifications, then check what their listeners hear. Each listener appends a
 * short word to heard, so a test asserts the whole sequence of events in order. The helpers build
 * GATT services, take the newest connection attempt to the one address, accept it, and deliver
 * notifications. They idle the main looper after each step so that posted callbacks have run
 * before the checks. Retries and loss timeouts are driven by idling the looper for set durations.
 */
package com.miverel.esafemepro.pti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;

import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.support.RunningService;
import com.miverel.pti.ble.GattConnection;
import com.miverel.pti.polaroh1.PolarOH1Listener;
import com.miverel.pti.polaroh1.PolarOH1Monitor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The medallion, the smartband and the Polar band, each played by Robolectric's Bluetooth shadows:
 * the test connects and drops the link, and sends the notifications the device would.
 */
@RunWith(RobolectricTestRunner.class)
public class BleDevicesTest {

    /**
     * Every simulated device answers at this one address, so lastGatt() finds the newest attempt
     * of whichever detector is running.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the listeners below. JUnit makes a new instance for each test, so the list starts
     * empty every time.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void bluetoothOn() {
        // Runs before each test, so the default adapter reports Bluetooth as on when the detectors
        // start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void medallionConnectsRaisesSosOnItsButtonAndGetsTheAcknowledgement() {
        MedallionSosDetector detector = new MedallionSosDetector.Builder(context, medallionListener(), ADDRESS).build();
        detector.start();
        // The medallion offers a button characteristic to be notified of and an acknowledgement
        // characteristic to write to.
        BluetoothGattCharacteristic button = characteristic(MedallionSosDetector.BUTTON, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattCharacteristic ack = characteristic(MedallionSosDetector.ACKNOWLEDGE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGatt gatt = connect(service(MedallionSosDetector.MEDALLION_SERVICE, button, ack));

        assertEquals(List.of("connected"), heard);
        // The last bytes written are the descriptor's enable-notification value, so once connected
        // the detector has subscribed to the button.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        // A value of 0 adds nothing and a value of 1 raises one SOS, as the list after both shows.
        notify(gatt, button, 0);
        notify(gatt, button, 1);
        assertEquals(List.of("connected", "sos"), heard);
        detector.acknowledgeSos();
        // Idled before reading back what acknowledgeSos wrote, which is the single byte 1.
        idle();
        assertArrayEquals(new byte[]{1}, shadowOf(gatt).getLatestWrittenBytes());
        detector.stop();
    }

    @Test
    public void medallionLossIsCountedOverFailedAttemptsUntilItConnectsAgain() {
        MedallionSosDetector detector = new MedallionSosDetector.Builder(context, medallionListener(), ADDRESS).build();
        detector.start();
        // connect() with no services, because only the connection state matters in this test.
        BluetoothGatt gatt = connect();
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        idle();
        // The count starts at 1 on the first loss.
        assertEquals(List.of("connected", "lost 1"), heard);

        // Each new attempt comes after the retry delay; a failed one adds to the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The newest attempt, made during the 10 s idle, is failed directly through its callback
        // with status 133 and STATE_DISCONNECTED, which is counted as a second loss.
        BluetoothGatt attempt = lastGatt();
        shadowOf(attempt).getGattCallback().onConnectionStateChange(attempt, 133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(List.of("connected", "lost 1", "lost 2"), heard);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // A successful connection resets the count, so the next loss reads "lost 1" again.
        gatt = connect();
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        idle();
        assertEquals(List.of("connected", "lost 1", "lost 2", "connected", "lost 1"), heard);

        // Once stopped, no more attempts.
        detector.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The last attempt is still the connection made before stop(), so no new GATT was created
        // in 30 s.
        assertEquals(gatt, lastGatt());
    }

    @Test
    public void smartbandRaisesSosOnceAboveThresholdAndReportsLowBattery() {
        // The last builder argument, 120, acts as the threshold in the readings below: 110 raises
        // nothing and 125 raises SOS.
        SmartbandSosDetector detector = new SmartbandSosDetector.Builder(context, new SmartbandSosDetector.ISmartbandSosListener() {
            public void onSmartbandSosDetected() { heard.add("sos"); }
            public void onSmartbandSosConnected() { heard.add("connected"); }
            public void onSmartbandSosDisconnected(int count) { heard.add("lost " + count); }
            public void onSmartbandSosLowBatteryDetected() { heard.add("battery low"); }
        }, ADDRESS, 120).build();
        detector.start();
        BluetoothGattCharacteristic heartRate = characteristic(GattConnection.HEART_RATE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // A battery level of 15 is read on connection and reported as low right after the
        // connection.
        BluetoothGatt gatt = connect(heartRateServices(heartRate, 15));
        assertEquals(List.of("connected", "battery low"), heard);

        // Trace against 120: 110 is below, so nothing; 125 raises SOS; 130 is still above, so
        // nothing more; the 0x04 reading is skipped; 100 drops below; then 124 raises the second
        // SOS.
        notify(gatt, heartRate, 0, 110);
        notify(gatt, heartRate, 0, 125);
        notify(gatt, heartRate, 0, 130);
        notify(gatt, heartRate, 0x04, 60); // no skin contact: ignored
        notify(gatt, heartRate, 0, 100);
        // Flag 0x01 marks a 16-bit little-endian rate, so the bytes 124, 0 read as 124, which is
        // above 120.
        notify(gatt, heartRate, 0x01, 124, 0); // 16-bit value
        assertEquals(List.of("connected", "battery low", "sos", "sos"), heard);
        detector.stop();
    }

    @Test
    public void polarHeartRateGivesStressAndCardiacArrestByItsThresholds() {
        PolarOH1Monitor monitor = new PolarOH1Monitor(context);
        monitor.addListener(polarListener());
        // The readings below treat 150 and 30 as the stress and cardiac-arrest limits. The loss
        // test shows 10000 ms until "lost" and 30000 ms until "timeout".
        monitor.start(ADDRESS, 150, 30, 30000, 10000);
        BluetoothGattCharacteristic heartRate = characteristic(GattConnection.HEART_RATE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // A battery level of 80 gives no low-battery report, unlike 10 in the next test.
        BluetoothGatt gatt = connect(heartRateServices(heartRate, 80));

        // 90 is within both limits; 160 is above 150, giving stress; 170 adds nothing more; 20 is
        // below 30, giving cardiac arrest.
        notify(gatt, heartRate, 0, 90);
        notify(gatt, heartRate, 0, 160);
        notify(gatt, heartRate, 0, 170);
        notify(gatt, heartRate, 0, 20);
        assertEquals(List.of("connected", "stress", "cardiac arrest"), heard);
        monitor.stop();
    }

    @Test
    public void polarLossIsToldAtOnceThenLostAfterAnIntervalThenTimedOut() {
        PolarOH1Monitor monitor = new PolarOH1Monitor(context);
        monitor.addListener(polarListener());
        monitor.start(ADDRESS, 150, 30, 30000, 10000);
        // Properties of 0 mean no notify, since only the connection matters here. A battery level
        // of 10 is reported as low.
        BluetoothGatt gatt = connect(heartRateServices(characteristic(GattConnection.HEART_RATE_MEASUREMENT, 0), 10));
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        idle();
        assertEquals(List.of("connected", "battery low", "disconnected"), heard);

        // 10 s after the drop the band is reported lost, and after 20 s more (30 s in all) it
        // times out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of("connected", "battery low", "disconnected", "lost"), heard);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(List.of("connected", "battery low", "disconnected", "lost", "timeout"), heard);

        // Back within the loss delay: no timeout.
        heard.clear();
        // heard was cleared, so this second run's sequence is checked on its own.
        gatt = connect();
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        idle();
        // Reconnecting at 15 s falls after "lost" at 10 s but before the 30 s timeout, so the
        // timeout is cancelled and 60 s more bring nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        gatt = connect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(List.of("connected", "disconnected", "lost", "connected"), heard);
        monitor.stop();
    }

    @Test
    public void polarLostDuringProtectionWarnsTheUser() throws Exception {
        // Stored before the service starts, which then connects to this address once protection
        // starts.
        Preferences.setSmartbandSos(ADDRESS);
        Preferences.setNameSmartbandSos("Polar OH1 1A2B3C4D");
        try (RunningService rs = new RunningService()) {
            // Enables the smartband SOS before the service starts. try-with-resources closes the
            // RunningService even if an assert fails.
            rs.settings("loneworker.xml", "<xmlLONEWORKER><smartbandSosEnable>1</smartbandSosEnable></xmlLONEWORKER>").start();
            rs.send(44);
            // Accepts the service's attempt with a battery level of 80 and drops it at once, then
            // idles 10 s for the loss to be handled.
            shadowOf(connect(heartRateServices(characteristic(GattConnection.HEART_RATE_MEASUREMENT, 0), 80))).notifyDisconnection(ADDRESS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            // The menu is told the smartband is lost (61)
            assertTrue(rs.replied(61));
        }
    }

    private MedallionSosDetector.IMedallionSosListener medallionListener() {
        return new MedallionSosDetector.IMedallionSosListener() {
            public void onMedallionSosDetected() { heard.add("sos"); }
            public void onMedallionSosConnected() { heard.add("connected"); }
            public void onMedallionSosDisconnected(int count) { heard.add("lost " + count); }
        };
    }

    private PolarOH1Listener polarListener() {
        return new PolarOH1Listener() {
            public void onStressDetected() { heard.add("stress"); }
            public void onCardiacArrestDetected() { heard.add("cardiac arrest"); }
            public void onPolarOH1Connected() { heard.add("connected"); }
            public void onPolarOH1Disconnected() { heard.add("disconnected"); }
            public void onPolarOH1BatteryLow() { heard.add("battery low"); }
            public void onPolarOH1Lost() { heard.add("lost"); }
            public void onPolarOH1ConnectionLostTimeout() { heard.add("timeout"); }
        };
    }

    /**
     * Pairs the given heart-rate characteristic with a battery service whose readable level is the
     * given value, stored as one byte.
     */
    private BluetoothGattService[] heartRateServices(BluetoothGattCharacteristic heartRate, int batteryLevel) {
        BluetoothGattCharacteristic battery = characteristic(GattConnection.BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ);
        battery.setValue(new byte[]{(byte) batteryLevel});
        return new BluetoothGattService[]{service(GattConnection.HEART_RATE_SERVICE, heartRate),
                service(GattConnection.BATTERY_SERVICE, battery)};
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        // Each characteristic gets the client configuration descriptor, so enabling notifications
        // has a descriptor to write to.
        c.addDescriptor(new BluetoothGattDescriptor(GattConnection.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics)
            service.addCharacteristic(c);
        return service;
    }

    /** The device accepts the last attempt and offers its services **/
    private BluetoothGatt connect(BluetoothGattService... services) {
        // Always the newest attempt, because a detector makes new ones after each loss.
        BluetoothGatt gatt = lastGatt();
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (BluetoothGattService service : services) {
            // Notifications are allowed on every characteristic, so the detector's subscriptions
            // succeed.
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics())
                shadow.allowCharacteristicNotification(c);
        }
        shadow.notifyConnection(ADDRESS);
        // Idling after the connection lets whatever the detector posts in response run before the
        // test checks heard.
        idle();
        return gatt;
    }

    private BluetoothGatt lastGatt() {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        // The last GATT the shadow recorded for the device, the attempt that connect() and the
        // retry checks act on.
        return gatts.get(gatts.size() - 1);
    }

    private static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic c, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            value[i] = (byte) bytes[i];
        // Calls the detector's callback directly, as the Bluetooth stack would when the device
        // notifies.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
        idle();
    }

    private static void idle() {
        // Runs only what is already due on the main looper, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
