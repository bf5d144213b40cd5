/*
 * Feeds pushes into MainService and checks both the prealarm flow and the indoor/outdoor state.
 * Firebase messages are handed straight to an FCMService built under Robolectric. MQTT alarms are
 * published on a TLS broker by a second client that also collects the ACK topic, and BLE scan
 * results go to the scan callback the service registered. Each alarm test opens PrealarmActivity
 * from the intent the service started and finds its overlay among the window manager's views. It
 * slides an answer, then checks the server events and the push_alarms table. tearDown destroys any
 * opened screen, closes the service, clears the SSL trust properties and disconnects the MQTT
 * client.
 */
package com.miverel.esafemepro.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.miverel.esafemepro.R;
import com.miverel.esafemepro.activities.PrealarmActivity;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.firebase.FCMService;
import com.miverel.esafemepro.support.MqttBroker;
import com.miverel.esafemepro.support.RunningService;
import com.ncorti.slidetoact.SlideToActView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Push alarms (Firebase and MQTT) through the running service to the prealarm screen and back to
 * the monitoring stand-in, and the indoor/outdoor state following a beacon and the BP3 button.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndIndoorTest {

    private static final String BEACON = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    /**
     * The name the events are expected to carry for the beacon, kept as a literal rather than
     * computed from BEACON.
     */
    private static final String BEACON_ID = "BDFFB-48D2-B060-D0F5A71096E0";

    private final RunningService rs = new RunningService();
    private MqttClient monitoring;
    /**
     * Held in a field so that tearDown can destroy the screen even when an assertion fails after
     * it was opened.
     */
    private ActivityController<PrealarmActivity> prealarmScreen;

    @After
    public void tearDown() throws Exception {
        if (prealarmScreen != null)
            prealarmScreen.destroy();
        rs.close();
        // System properties outlive the test, so the trust store set by the MQTT test is removed
        // before later tests in the same JVM.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        // Only a connected client is disconnected and closed; tests that never connect leave the
        // field null.
        if (monitoring != null && monitoring.isConnected()) {
            monitoring.disconnect();
            monitoring.close();
        }
    }

    @Test
    public void aFirebaseAlarmOpensThePrealarmAndItsAcknowledgementReachesTheServerAndTheStore() throws Exception {
        // Gives every media source a 1000 ms duration and no preparation delay, so
        // ShadowMediaPlayer has media info for the alarm sound.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        rs.withServer().start();
        sent(() -> rs.hasEvent(50, "MODEL="));
        // Truncated to whole seconds so that utc() yields its 16-character form and the time read
        // back equals now - 60_000 exactly.
        long now = System.currentTimeMillis() / 1000 * 1000;
        rs.command("UTCTIME=" + utc(now - 60_000));
        RunningService.waitFor(() -> MainService.getStartingDate() == now - 60_000);

        FCMService fcm = Robolectric.buildService(FCMService.class).create().get();
        // Sent before the service's start time: dropped
        fcm.onMessageReceived(alarm(utc(now - 120_000), "Old news"));
        // Dated now, after the starting date, so this alarm is the one expected on screen.
        fcm.onMessageReceived(alarm(utc(now), "Evacuate"));

        Intent prealarm = nextPrealarm();
        // The message's FF0000 arrives as an ARGB colour with full alpha added.
        assertEquals(0xFFFF0000, prealarm.getIntExtra("title_color", 0));
        assertTrue(prealarm.getIntExtra("sound", 0) > 0);
        View screen = show(prealarm);
        // Had the older message opened a prealarm, nextPrealarm would have returned its intent
        // first, and this title would then be Old news.
        assertEquals("Evacuate", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        SlideToActView ack = screen.findViewById(R.id.slide_to_act);
        assertEquals("I leave", ack.getText().toString());

        // Calls the slide listener directly, in place of a completed swipe.
        ack.getOnSlideCompleteListener().onSlideComplete(ack);
        sent(() -> rs.hasEvent(36, "") && rs.hasEvent(50, "PUSHMESSAGE={"));
        // Exactly one stored row is expected, with title Evacuate and ack 1; it is polled because
        // the write may land after the events.
        RunningService.waitFor(() -> stored().equals(List.of("Evacuate:1")));
    }

    @Test
    public void anMqttAlarmOpensThePrealarmIsAcknowledgedOnMqttAndItsRefusalReachesTheServer() throws Exception {
        Properties broker = MqttBroker.broker();
        // Set before the service starts, so its MQTT connection can trust the broker's
        // certificate; the test's own client gets a socket factory directly instead.
        System.setProperty("javax.net.ssl.trustStore", broker.getProperty("truststore"));
        System.setProperty("javax.net.ssl.trustStorePassword", broker.getProperty("truststorePassword"));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // A random seven-character suffix gives each run its own topic, so a retained message left
        // by another run cannot reach this service.
        Preferences.setLicence("MA" + UUID.randomUUID().toString().substring(0, 7));
        String user = broker.getProperty("user");
        String topic = user + "/" + Preferences.getLicence() + "/";
        // Synchronized because the Paho callback adds from its own thread while waitFor reads from
        // the test thread.
        List<String> acks = Collections.synchronizedList(new ArrayList<>());
        monitoring = new MqttClient("ssl://" + broker.getProperty("host") + ":" + broker.getProperty("port"), "monitoring", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(user);
        options.setPassword(broker.getProperty("password").toCharArray());
        options.setSocketFactory(MqttBroker.trusting(broker).getSocketFactory());
        monitoring.connect(options);
        monitoring.subscribe("D2S/" + topic + "ESAFEMEPRO/ACK", 1, (t, message) -> acks.add(new String(message.getPayload(), StandardCharsets.UTF_8)));

        rs.settings("pro.xml", "<xmlPRO><mqttServer>" + broker.getProperty("host") + "</mqttServer><mqttPort>" + broker.getProperty("port")
                + "</mqttPort><mqttUser>" + user + "</mqttUser><mqttPassword>" + broker.getProperty("password") + "</mqttPassword></xmlPRO>");
        rs.withServer().start();
        // Retained, so it reaches the service whenever it subscribes
        monitoring.publish("S2D/" + topic + "alarm", ("{\"PushId\":\"p-9\",\"alarm\":\"1\",\"title\":\"Gas leak\",\"button_ack\":\"OK\","
                + "\"button_nack\":\"Not me\",\"sound\":\"-1\"}").getBytes(StandardCharsets.UTF_8), 1, true);
        Intent prealarm;
        try {
            prealarm = nextPrealarm();
        } finally {
            // An empty retained payload removes the retained message from the broker; doing it in
            // finally clears it even when no prealarm appears.
            monitoring.publish("S2D/" + topic + "alarm", new byte[0], 1, true);
        }
        // The service's ack payload is the PushId alone.
        RunningService.waitFor(() -> acks.contains("p-9"));

        // The second slider is the one labelled with button_nack.
        SlideToActView refuse = show(prealarm).findViewById(R.id.slide_to_act_2);
        assertEquals("Not me", refuse.getText().toString());
        refuse.getOnSlideCompleteListener().onSlideComplete(refuse);
        // The refusal is expected as event 37 where the acceptance gave 36, with PUSHMESSAGE data
        // that begins with the PushId field.
        sent(() -> rs.hasEvent(37, "") && rs.hasEvent(50, "PUSHMESSAGE={\"PushId\":\"p-9\""));
        RunningService.waitFor(() -> stored().equals(List.of("Gas leak:1")));
    }

    @Test
    public void firebaseTokenRefreshSynchroAndIndoorOutdoorPushesReachTheService() throws Exception {
        rs.settings("loneworker.xml", "<xmlLONEWORKER><locationIndoorOutdoorDetectionMode>2</locationIndoorOutdoorDetectionMode>"
                + "<locationIndoorOutdoorFeedbackEnable>1</locationIndoorOutdoorFeedbackEnable></xmlLONEWORKER>");
        rs.withServer().start();
        FCMService fcm = Robolectric.buildService(FCMService.class).create().get();

        fcm.onNewToken("token-2");
        // A data-only message whose command is SYNCHRO; it and the new token are awaited below as
        // two events.
        fcm.onMessageReceived(new RemoteMessage.Builder("x").setData(Map.of("command", "SYNCHRO")).build());
        sent(() -> rs.hasEvent(50, "TOKEN=token-2") && rs.hasEvent(11, ""));

        fcm.onMessageReceived(new RemoteMessage.Builder("x").setData(Map.of("command", "INDOOR")).build());
        RunningService.idle();
        // INDOOR sets the stored state to 1, and reply 30 is expected; OUTDOOR below sets it back
        // to 0.
        assertEquals(1, Preferences.getIndoorOutdoorState());
        assertTrue(rs.replied(30));
        fcm.onMessageReceived(new RemoteMessage.Builder("x").setData(Map.of("command", "OUTDOOR")).build());
        RunningService.idle();
        assertEquals(0, Preferences.getIndoorOutdoorState());
        // Feedback is enabled in the settings, so the outdoor state is expected as the text of
        // notification 1.
        assertEquals(rs.app.getString(R.string.notification_outdoor), notificationText());
    }

    @Test
    public void aBeaconSetsIndoorItsLossIsReportedAndForgottenAndBp3SetsOutdoor() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) rs.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Enabled before start, because the test then expects the service to have registered a
        // scan callback on the shadow scanner.
        shadowOf(adapter).setEnabled(true);
        rs.settings("loneworker.xml", "<xmlLONEWORKER><locationIndoorOutdoorDetectionMode>3</locationIndoorOutdoorDetectionMode>"
                + "<locationIndoorOutdoorFeedbackEnable>1</locationIndoorOutdoorFeedbackEnable><indoorBeaconEnable>1</indoorBeaconEnable>"
                + "<indoorBeaconEventNoBeacon>1</indoorBeaconEventNoBeacon><indoorBeaconTimeout>10</indoorBeaconTimeout></xmlLONEWORKER>");
        rs.withServer().start();
        // Takes the first registered callback; iterator().next() throws if none was registered.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();

        // RSSI -60 and battery 80; the battery value shows up as :80 in one of the events awaited
        // below.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(adapter, -60, 80));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, Preferences.getIndoorOutdoorState());
        assertTrue(rs.replied(30));
        assertEquals(rs.app.getString(R.string.notification_indoor), notificationText());
        // Event 10 is awaited in two forms: the id followed by a comma, and the id with :80
        // appended.
        sent(() -> rs.hasEvent(41, "") && rs.hasEvent(10, BEACON_ID + ",") && rs.hasEvent(10, BEACON_ID + ":80,"));

        // Not heard for the 10 s timeout: event 47 names it, and BP1 then finds no beacon to set indoor by
        sent(() -> rs.hasEvent(47, BEACON_ID));
        rs.app.sendBroadcast(new Intent(MainService.ACTION_MENU_BP1));
        RunningService.idle();
        // The toast is expected as the two strings, each followed by a full stop, joined by a
        // space.
        assertEquals(rs.app.getString(R.string.no_beacon_detected) + ". " + rs.app.getString(R.string.get_close_beacon_and_retry) + ".",
                ShadowToast.getTextOfLatestToast());

        // BP3 sets the state to 0 with reply 31 and events 43 and 42, and the outdoor notification
        // text replaces the indoor one.
        rs.app.sendBroadcast(new Intent(MainService.ACTION_MENU_BP3));
        RunningService.idle();
        assertEquals(0, Preferences.getIndoorOutdoorState());
        assertTrue(rs.replied(31));
        assertEquals(rs.app.getString(R.string.notification_outdoor), notificationText());
        sent(() -> rs.hasEvent(43, "") && rs.hasEvent(42, ""));
    }

    /**
     * Formats in UTC as yyyyMMddHHmmss followed by the milliseconds. SS prints at least two
     * digits, so zero milliseconds gives 16 characters: 1705320000000 becomes 2024011512000000.
     */
    private static String utc(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }

    /**
     * identification carries the send time that the service compares with its starting date. An
     * empty button_nack, duration 0 and sound 2 are the same for every call.
     */
    private static RemoteMessage alarm(String identification, String title) {
        return new RemoteMessage.Builder("x").setData(Map.of("alarm", "1", "identification", identification, "title", title,
                "title_color", "FF0000", "button_ack", "I leave", "button_nack", "", "duration", "0", "sound", "2")).build();
    }

    /** The next screen the service starts that is the prealarm. */
    private Intent nextPrealarm() {
        // A one-element array, because the lambda can only capture effectively final locals.
        Intent[] found = new Intent[1];
        RunningService.waitFor(() -> {
            // Each pass drains started activities until a prealarm is found; starts of other
            // classes are discarded and are not seen again.
            for (Intent i; found[0] == null && (i = shadowOf(rs.app).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(PrealarmActivity.class.getName()))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** Opens the prealarm screen, bound to the running service, and answers its overlay. */
    private View show(Intent prealarm) {
        // Registered before setup(), so a bind made while the activity starts gets the running
        // service's binder.
        shadowOf(rs.app).setComponentNameAndServiceForBindService(new ComponentName(rs.app, MainService.class),
                rs.service.onBind(new Intent(rs.app, MainService.class)));
        prealarmScreen = Robolectric.buildActivity(PrealarmActivity.class, prealarm).setup();
        RunningService.idle();
        // The prealarm view is searched among the views added to the window manager, not in the
        // activity's own hierarchy.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(rs.app.getSystemService(WindowManager.class))).getViews())
            if (view.getId() == R.id.prealarm_view)
                return view;
        throw new AssertionError("no prealarm overlay");
    }

    /** Waits until the events reached the server, handing the waiting ones on as the periodic check does. */
    private void sent(BooleanSupplier condition) {
        RunningService.waitFor(() -> {
            // The condition is evaluated right after each flush, so it sees the events pushed on
            // that pass.
            rs.flushEvents();
            return condition.getAsBoolean();
        });
    }

    /** title:ack of each stored push alarm. */
    private List<String> stored() {
        List<String> rows = new ArrayList<>();
        // Flags 0 opens read-write. The table is read straight from the app's database file, and
        // try-with-resources closes the cursor before the database.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(rs.app.getDatabasePath("pushalarms.db").getPath(), null, 0);
             Cursor c = db.rawQuery("SELECT title_text, ack FROM push_alarms", null)) {
            while (c.moveToNext())
                rows.add(c.getString(0) + ":" + c.getInt(1));
        }
        return rows;
    }

    private String notificationText() {
        return shadowOf(shadowOf(rs.app.getSystemService(NotificationManager.class)).getNotification(1)).getContentText().toString();
    }

    /** An iBeacon advertisement of BEACON with its battery level in the Battery service data. */
    private static ScanResult advertisement(BluetoothAdapter adapter, int rssi, int battery) {
        // 35 bytes: a 6-byte header at 0..5, the 16 UUID bytes at 6..21 and the 5-byte
        // service-data structure at 27..31. The bytes between and after these stay zero.
        byte[] bytes = new byte[35];
        byte[] head = {26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, bytes, 0, head.length);
        String hex = BEACON.replace("-", "");
        // Each pair of hex digits of the dash-free UUID becomes one byte; E2, for example, becomes
        // (byte) 0xE2, which is -30.
        for (int i = 0; i < 16; i++)
            bytes[6 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        byte[] batteryService = {4, 0x16, 0x0F, 0x18, (byte) battery};
        // battery ends up as the last byte of the structure, at index 31.
        System.arraycopy(batteryService, 0, bytes, 27, batteryService.length);
        // The device address and the timestamp 0 are fixed; parseFromBytes builds the record from
        // the raw bytes above.
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(bytes), rssi, 0L);
    }
}
