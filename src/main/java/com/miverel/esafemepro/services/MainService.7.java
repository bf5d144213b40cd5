package com.miverel.esafemepro.services;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.widget.Toast;
import com.miverel.esafemepro.R;
import com.miverel.esafemepro.activities.MenuActivity;
import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.database.PushAlarmHandler;
import com.miverel.esafemepro.database.PushAlarmHandlerReceiver;
import com.miverel.esafemepro.managers.ComProtocolManager;
import com.miverel.esafemepro.managers.NotificationsMonitor;
import com.miverel.esafemepro.managers.SMSManager;
import com.miverel.esafemepro.managers.TagDetector;
import com.miverel.esafemepro.managers.indoor.BeaconLocationManager;
import com.miverel.esafemepro.managers.indoor.WifiDetector;
import com.miverel.esafemepro.managers.location.LocationManager;
import com.miverel.esafemepro.models.CurrentLocation;
import com.miverel.esafemepro.models.Event;
import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.models.ModeAlarmInfo;
import com.miverel.esafemepro.models.ProParameters;
import com.miverel.esafemepro.models.RawSoundFiles;
import com.miverel.esafemepro.pti.PtiController;
import com.miverel.esafemepro.pti.SoundBeacon;
import com.miverel.esafemepro.utils.AccessibilityServiceStatusListener;
import com.miverel.esafemepro.utils.DataConnectionListener;
import com.miverel.esafemepro.utils.FileLogger;
import com.miverel.esafemepro.utils.Log;
import com.miverel.esafemepro.utils.PowerSaveListener;
import com.miverel.esafemepro.utils.SettingsManageable;
import com.miverel.esafemepro.utils.Speaker;
import com.miverel.pti.battery.BatteryListener;
import com.miverel.pti.common.Accelerometer;
import com.miverel.pti.tracker.TrackerListener;
import java.util.ArrayList;
import java.util.Date;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;

/**
 * Background service that other components talk to through a Messenger; this handler maps each
 * incoming msg.what code to alarms, events sent out, or replies broadcast to every registered
 * client.
 */
public class MainService extends Service
        implements ComProtocolManager.IComProtocolManagerListener, SMSManager.ISMSListener, TagDetector.ITagListener,
        LocationManager.ILocationListener, NotificationsMonitor.INotificationsMonitorListener,
        BatteryListener, TrackerListener, PtiController.IPtiListener, BeaconLocationManager.IBeaconLocationListener,
        WifiDetector.IWifiListener, SettingsManageable.ISettingsListener,
        DataConnectionListener.IDataConnectionListener, PushAlarmHandlerReceiver.Receiver, MqttCallbackExtended {
    private static final String TAG;

    private FileLogger accLogger;

    private Speaker speaker;
    /**
     * Read once when the service is created; case 28 replies from this value.
     */
    private int indoorOutdoorStatus = Preferences.getIndoorOutdoorState();
    private boolean lowBat = false;

    /**
     * Empty until a BSSID is stored; case 33 replies with it as is.
     */
    private String wifiBssid = "";
    private Accelerometer accelerometer;

    private SoundBeacon soundBeacon;

    private ArrayList<Messenger> clients = new ArrayList<>();

    private WifiDetector wifiDetector;

    private LocationManager locationManager;
    private AccessibilityServiceStatusListener accessibilityServiceStatusListener;
    private PowerSaveListener powerSaveListener;
    private PtiController ptiController;
    private PushAlarmHandlerReceiver pushAlarmHandlerReceiver;

    /**
     * The remaining timer value: case 24 sends it as arg1, and case 48 refuses to end the app
     * while it is above 0.
     */
    private int timer = 0;
    private boolean playServicesAvailable = true;

    private class IncomingHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {

            // One timestamp per message, so every event sent for this message and ModeAlarmInfo's
            // sysDate share the same time.
            long timestamp = new Date().getTime();

            // Codes are not checked against the sender: replies go through sendMessage2Clients to
            // every registered client, not just msg.replyTo, so all clients see every answer.
            switch (msg.what) {
                case 1: // register client
                    // Registering the same Messenger twice adds it twice, and one unregister
                    // removes only one copy.
                    clients.add(msg.replyTo);
                    break;
                case 2: // unregister client
                    clients.remove(msg.replyTo);
                    break;
                case 4:
                    Log.i(TAG, "Message confirmed SOS is received");

                    // The sound beacon is broadcast when the accessibility service option is on;
                    // otherwise it plays locally through one SoundBeacon, created on first use and
                    // reused.
                    if (LoneWorkerParameters.getInstance(getApplicationContext()).getSoundBeaconEnable()) {
                        if (LoneWorkerParameters.getInstance().getAccessibilityService()) {
                            Intent playSound = new Intent("com.miverel.esafemepro.START_SOUND_BEACON");
                            playSound.putExtra("id", RawSoundFiles.get(LoneWorkerParameters.getInstance(getApplicationContext()).geSoundBeaconSound()));
                            sendBroadcast(playSound);
                        } else {
                            if (soundBeacon == null)
                                soundBeacon = new SoundBeacon(MainService.this);
                            soundBeacon.start(RawSoundFiles.get(LoneWorkerParameters.getInstance(getApplicationContext()).geSoundBeaconSound()));
                        }
                    }
                    if (LoneWorkerParameters.getInstance(getApplicationContext()).getButtonSosVibrator())
                        vibrate(1500);
                    // Alarm mode starts if alarms are enabled or if any alarm phone number is set,
                    // so a number alone is enough to trigger it.
                    if (LoneWorkerParameters.getInstance(getApplicationContext()).getAlarmEnable()
                            || !LoneWorkerParameters.getInstance(getApplicationContext()).getAlarmPhoneNumber().equals("")) {
                        // SOS uses startModeAlarmSos, while fall and immobility use
                        // startModeAlarm; keep them apart when merging these branches.
                        if (ptiController != null)
                            ptiController.startModeAlarmSos();
                    }
                    if (!TextUtils.isEmpty(LoneWorkerParameters.getInstance(getApplicationContext()).getSosAlarmText())) {
                        Toast.makeText(getApplicationContext(), LoneWorkerParameters.getInstance(getApplicationContext()).getSosAlarmText(),
                                Toast.LENGTH_SHORT).show();
                        if (speaker != null)
                            speaker.speak(LoneWorkerParameters.getInstance(getApplicationContext()).getSosAlarmText());
                    }

                    // Event type 3: SOS alarm
                    Event event = new Event(3, "".getBytes(),
                            timestamp, 0, CurrentLocation.getInstance().getTime(),
                            (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                            CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                            CurrentLocation.getInstance().getBearing(), "");
                    // Alarm events and their log entries are sent with priority 1; timer and push
                    // events keep the default.
                    event.setPriority(1);
                    event.send();

                    // When msg.obj is present it must be a Bundle, because the cast throws
                    // otherwise; the optional text is read from its "data" key.
                    if (msg.obj != null) {
                        Bundle b = (Bundle) msg.obj;
                        String pushMessage = b.getString("data");
                        // The extra log event carries the pushed text with a prefix, e.g. data
                        // "abc" becomes the payload bytes of "SOS=abc", in the platform default
                        // charset.
                        if (pushMessage != null) {
                            // Event type 50: log
                            event = new Event(50, ("SOS=" + pushMessage).getBytes(),
                                    timestamp, 0, CurrentLocation.getInstance().getTime(),
                                    (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                    CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                                    CurrentLocation.getInstance().getBearing(), "");
                            event.setPriority(1);
                            event.send();
                        }
                    }

                    // Recorded after the events are sent; the type matches the event type just
                    // sent (3 here, 4 for fall, 5 for immobility).
                    ModeAlarmInfo.getInstance().setType(3);
                    ModeAlarmInfo.getInstance().setSysDate(timestamp);

                    break;
                case 6:
                    Log.i(TAG, "Message confirmed fall is received");

                    if (LoneWorkerParameters.getInstance(getApplicationContext()).getSoundBeaconEnable()) {
                        if (LoneWorkerParameters.getInstance().getAccessibilityService()) {
                            Intent playSound = new Intent("com.miverel.esafemepro.START_SOUND_BEACON");
                            playSound.putExtra("id", RawSoundFiles.get(LoneWorkerParameters.getInstance(getApplicationContext()).geSoundBeaconSound()));
                            sendBroadcast(playSound);
                        } else {
                            if (soundBeacon == null)
                                soundBeacon = new SoundBeacon(MainService.this);
                            soundBeacon.start(RawSoundFiles.get(LoneWorkerParameters.getInstance(getApplicationContext()).geSoundBeaconSound()));
                        }
                    }
                    if (!TextUtils.isEmpty(LoneWorkerParameters.getInstance(getApplicationContext()).getFallAlarmText())) {
                        Toast.makeText(getApplicationContext(), LoneWorkerParameters.getInstance(getApplicationContext()).getFallAlarmText(),
                                Toast.LENGTH_SHORT).show();
                        if (speaker != null)
                            speaker.speak(LoneWorkerParameters.getInstance(getApplicationContext()).getFallAlarmText());
                    }
                    if (LoneWorkerParameters.getInstance(getApplicationContext()).getAlarmEnable()
                            || !LoneWorkerParameters.getInstance(getApplicationContext()).getAlarmPhoneNumber().equals("")) {
                        if (ptiController != null)
                            ptiController.startModeAlarm();
                    }

                    // Event type 4: fall alarm
                    event = new Event(4, "".getBytes(),
                            timestamp, 0, CurrentLocation.getInstance().getTime(),
                            (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                            CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                            CurrentLocation.getInstance().getBearing(), "");
                    event.setPriority(1);
                    event.send();

                    ModeAlarmInfo.getInstance().setType(4);
                    ModeAlarmInfo.getInstance().setSysDate(timestamp);

                    break;
                case 8:
                    Log.i(TAG, "Message confirmed immobility is received");

                    if (LoneWorkerParameters.getInstance(getApplicationContext()).getSoundBeaconEnable()) {
                        if (LoneWorkerParameters.getInstance().getAccessibilityService()) {
                            Intent playSound = new Intent("com.miverel.esafemepro.START_SOUND_BEACON");
                            playSound.putExtra("id", RawSoundFiles.get(LoneWorkerParameters.getInstance(getApplicationContext()).geSoundBeaconSound()));
                            sendBroadcast(playSound);
                        } else {
                            if (soundBeacon == null)
                                soundBeacon = new SoundBeacon(MainService.this);
                            soundBeacon.start(RawSoundFiles.get(LoneWorkerParameters.getInstance(getApplicationContext()).geSoundBeaconSound()));
                        }
                    }
                    if (!TextUtils.isEmpty(LoneWorkerParameters.getInstance(getApplicationContext()).getImmobilityAlarmText())) {
                        Toast.makeText(getApplicationContext(), LoneWorkerParameters.getInstance(getApplicationContext()).getImmobilityAlarmText(),
                                Toast.LENGTH_SHORT).show();
                        if (speaker != null)
                            speaker.speak(LoneWorkerParameters.getInstance(getApplicationContext()).getImmobilityAlarmText());
                    }
                    if (LoneWorkerParameters.getInstance(getApplicationContext()).getAlarmEnable()
                            || !LoneWorkerParameters.getInstance(getApplicationContext()).getAlarmPhoneNumber().equals("")) {
                        if (ptiController != null)
                            ptiController.startModeAlarm();
                    }

                    // Event type 5: immobility alarm
                    event = new Event(5, "".getBytes(),
                            timestamp, 0, CurrentLocation.getInstance().getTime(),
                            (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                            CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                            CurrentLocation.getInstance().getBearing(), "");
                    event.setPriority(1);
                    event.send();

                    ModeAlarmInfo.getInstance().setType(5);
                    ModeAlarmInfo.getInstance().setSysDate(timestamp);

                    break;
                case 9:
                    Log.i(TAG, "Message confirmed Timer ACK is received");

                    // Timer ACK is sent as event type 8 and NACK as type 9, both without a
                    // priority.
                    event = new Event(8, "".getBytes(),
                            timestamp, 0, CurrentLocation.getInstance().getTime(),
                            (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                            CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                            CurrentLocation.getInstance().getBearing(), "");
                    event.send();

                    break;
                case 10:
                    Log.i(TAG, "Message confirmed Timer NACK is received");

                    event = new Event(9, "".getBytes(),
                            timestamp, 0, CurrentLocation.getInstance().getTime(),
                            (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                            CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                            CurrentLocation.getInstance().getBearing(), "");
                    event.send();

                    break;
                case 12:
                    Log.i(TAG, "Push notification is acknowledged");

                    event = new Event(36, "".getBytes(),
                            timestamp, 0, CurrentLocation.getInstance().getTime(),
                            (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                            CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                            CurrentLocation.getInstance().getBearing(), "");
                    event.send();

                    if (msg.obj != null) {
                        Bundle b = (Bundle) msg.obj;
                        String pushMessage = b.getString("data");
                        if (pushMessage != null) {
                            Log.i(TAG, "Push notification message is " + pushMessage);

                            event = new Event(50, ("PUSHMESSAGE=" + pushMessage).getBytes(),
                                    timestamp, 0, CurrentLocation.getInstance().getTime(),
                                    (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                    CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                                    CurrentLocation.getInstance().getBearing(), "");
                            event.send();
                        }
                        // -1 is the default when the Bundle has no "id", and then no push alarm is
                        // acknowledged.
                        int id = b.getInt("id", -1);
                        if (id != -1)
                            PushAlarmHandler.ackPushAlarm(MainService.this, id, pushAlarmHandlerReceiver);
                    }
                    break;
                case 13:
                    Log.i(TAG, "Push notification is not acknowledged");

                    event = new Event(37, "".getBytes(),
                            timestamp, 0, CurrentLocation.getInstance().getTime(),
                            (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                            CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                            CurrentLocation.getInstance().getBearing(), "");
                    event.send();

                    // Same handling as the acknowledged case: the not-acknowledged path also logs
                    // the text and passes the id to PushAlarmHandler.ackPushAlarm.
                    if (msg.obj != null) {
                        Bundle b = (Bundle) msg.obj;
                        String pushMessage = b.getString("data");
                        if (pushMessage != null) {
                            Log.i(TAG, "Push notification message is " + pushMessage);

                            event = new Event(50, ("PUSHMESSAGE=" + pushMessage).getBytes(),
                                    timestamp, 0, CurrentLocation.getInstance().getTime(),
                                    (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                    CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                                    CurrentLocation.getInstance().getBearing(), "");
                            event.send();
                        }
                        int id = b.getInt("id", -1);
                        if (id != -1)
                            PushAlarmHandler.ackPushAlarm(MainService.this, id, pushAlarmHandlerReceiver);
                    }
                    break;
                case 15:
                    Log.i(TAG, "Pre-alarm is stopped");

                    if (ptiController != null)
                        ptiController.stopSuspend();
                    break;
                case 16: // battery state request
                    // Replies 17 for low battery and 18 otherwise; lowBat starts out false.
                    if (lowBat)
                        sendMessage2Clients(17, 0, 0, null);
                    else
                        sendMessage2Clients(18, 0, 0, null);
                    break;
                case 22:
                    // Set timer parameters:

                    if (msg.obj != null) {
                        Bundle b = (Bundle) msg.obj;
                        String timerParameters = b.getString("data");
                        if (timerParameters != null) {
                            // The timer parameters are not applied here, only sent as a log event
                            // with the SETTIMER= prefix.
                            event = new Event(50, ("SETTIMER="+timerParameters).getBytes(),
                                    timestamp, 0, CurrentLocation.getInstance().getTime(),
                                    (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                    CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                                    CurrentLocation.getInstance().getBearing(), "");
                            event.send();
                        }
                    }
                    break;
                case 23:
                    MainService.this.sendBroadcast(new Intent("com.miverel.esafeme.menu.BP1"));
                    break;
                case 24: // remaining timer request
                    sendMessage2Clients(25, timer, 0, null);
                    break;
                case 26:
                    // Consumed without action, so the handler still returns true for this code.
                    break;
                case 32: // wifi state request
                    // No reply at all while wifiDetector is null; otherwise 99 carries a warning
                    // text or an empty string.
                    if (wifiDetector != null) {
                        if (!wifiDetector.isWifi())
                            sendMessage2Clients(99, 0, 0, getResources().getString(R.string.wifi_not_enabled));
                        else
                            sendMessage2Clients(99, 0, 0, "");
                    }
                    break;
                case 36: // open the menu
                    Intent intent = new Intent(App.getContext(), MenuActivity.class);
                    // Needed to start an activity from a service context, which has no task of its
                    // own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainService.this.startActivity(intent);
                    break;
                case 33: // wifi BSSID request
                    sendMessage2Clients(34, 0, 0, wifiBssid);
                    break;
                case 28: // indoor/outdoor status request
                    // Without braces the else chain belongs to the inner if: no reply at all when
                    // detection mode is 0 or less or feedback is off. Status 1 replies 30, 0
                    // replies 31, any other value replies 35.
                    if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorDetectionMode() > 0
                            && LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorFeedbackEnable())
                        if (indoorOutdoorStatus == 1)
                            sendMessage2Clients(30, 0, 0, null);
                        else if (indoorOutdoorStatus == 0)
                            sendMessage2Clients(31, 0, 0, null);
                        else
                            sendMessage2Clients(35, 0, 0, null);
                    break;
                case 37: // toggle acceleration logging
                    if (ptiController != null) {
                        if (accelerometer == null) {
                            accelerometer = new Accelerometer();
                            // If listening fails, the fields are reset below so the next toggle
                            // tries again from scratch, and no state reply is sent.
                            boolean started = accelerometer.startListen(getApplicationContext(), 0, 100, 0.2);
                            if (started) {
                                accelerometer.addListener((sample, sample1, sample2, sample3) -> {
                                    // One CSV row per callback: the first sample's timestamp, then
                                    // x;y;z for four samples, 13 fields ending in CRLF.
                                    String line = sample.getTimestamp() + ";" +
                                            sample.getX() + ";" + sample.getY() + ";" + sample.getZ() + ";" +
                                            sample1.getX() + ";" + sample1.getY() + ";" + sample1.getZ() + ";" +
                                            sample2.getX() + ";" + sample2.getY() + ";" + sample2.getZ() + ";" +
                                            sample3.getX() + ";" + sample3.getY() + ";" + sample3.getZ() + "\r\n";

                                    // The logger is created on the first sample, so no file is
                                    // opened if no samples ever arrive.
                                    if (accLogger == null) {
                                        accLogger = new FileLogger(MainService.this, 100, "acc", "csv");
                                        accLogger.writePeriodicallyAt(0);
                                    }
                                    accLogger.add(line);
                                });
                                sendMessage2Clients(39, 0, 0, null);
                            } else {
                                accelerometer.stopListen();
                                accelerometer = null;
                                accLogger = null;
                            }
                        } else {
                            // Stopping clears both fields, so code 38 then reports 40 and the next
                            // toggle starts a new logger.
                            accelerometer.stopListen();
                            accelerometer = null;
                            accLogger = null;
                            sendMessage2Clients(40, 0, 0, null);
                        }
                    } else
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.first_activate_security), Toast.LENGTH_SHORT).show();
                    break;
                case 38: // acceleration logging state request
                    if (accelerometer == null)
                        sendMessage2Clients(40, 0, 0, null);
                    else
                        sendMessage2Clients(39, 0, 0, null);
                    break;
                case 41:
                    if (ptiController != null)
                        ptiController.stopModeAlarm("slider");
                    break;
                case 51:
                    // Same stop as code 41, but the reason string also marks a false alarm.
                    if (ptiController != null)
                        ptiController.stopModeAlarm("slider,false_alarm");
                    break;
                case 44:
                    startPti();
                    break;
                case 45:
                    stopPti();
                    break;
                case 48: // end app request
                    // Ending the app is refused while a timer is running; no event is sent and
                    // clients get no reply.
                    if (timer > 0) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop_disable_timer_in_progress), Toast.LENGTH_SHORT).show();
                    } else {
                        event = new Event(49, "".getBytes(),
                                new Date().getTime(), 0, CurrentLocation.getInstance().getTime(),
                                (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                                CurrentLocation.getInstance().getBearing(), "");
                        // The event and the client notice are sent before stopSelf, while the
                        // service is still running.
                        event.send();

                        sendMessage2Clients(50, 0, 0, null);

                        // stopSelf is only reached when timer is 0 or less.
                        stopSelf();
                    }
                    break;
                case 52: // accessibility service check
                    // Replies 53 only on a problem; no reply means the accessibility service is
                    // enabled and available.
                    if (accessibilityServiceStatusListener != null)
                        if (!accessibilityServiceStatusListener.isAccessibilityServiceEnabled() || !accessibilityServiceStatusListener.isAccessibilityServiceAvailable())
                            sendMessage2Clients(53, 0, 0, null);
                    break;
                case 54: // power save mode check
                    if (powerSaveListener != null)
                        if (powerSaveListener.isPowerSaveMode(MainService.this))
                            sendMessage2Clients(55, 0, 0, null);
                    break;
                case 56: // Xiaomi battery optimization check
                    if (powerSaveListener != null)
                        if (!powerSaveListener.isIgnoringBatteryOptimizations(MainService.this))
                            if ((Build.MANUFACTURER.equals("Xiaomi")))
                            sendMessage2Clients(57, 0, 0, null);
                    break;
                case 58: // location check
                    if (locationManager != null)
                        if (!locationManager.isLocationEnabled())
                            if (ProParameters.getInstance().getGpsWarningGpsOff())
                            sendMessage2Clients(59, 0, 0, null);
                    break;
                case 60: // smartband check
                    if (ptiController != null)
                        if (!ptiController.isSmartbandConnected())
                            sendMessage2Clients(61, 0, 0, null);
                    break;
                case 66: // play services check
                    // Stays silent unless playServicesAvailable was cleared, since the field
                    // starts out true.
                    if (!playServicesAvailable)
                        sendMessage2Clients(67, 0, 0, null);
                    break;
                case 62:
                    if (ptiController != null)
                        ptiController.stopSmartband();
                    // The warning sound is stopped even when ptiController is null.
                    stopWarningSound();
                    break;
                case 63: // medallion check
                    if (ptiController != null)
                        if (!ptiController.isMedallionConnected())
                            sendMessage2Clients(64, 0, 0, null);
                    break;
                case 65:
                    if (ptiController != null)
                        ptiController.stopMedallionSos();
                    // The warning sound is stopped even when ptiController is null.
                    stopWarningSound();
                    break;
                case 68:
                    if (ptiController != null)
                        ptiController.showBadgeSos();
                    break;
                case 69:
                    if (ptiController != null)
                        ptiController.removeBadgeSos();
                    break;

                // Unknown codes return false so the Handler's own handleMessage still runs; every
                // handled code returns true.
                default:
                    return false;
            }
            return true;
        }
    }
}
