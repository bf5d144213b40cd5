package com.miverel.esafemepro.services;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;
import com.miverel.esafemepro.R;
import com.miverel.esafemepro.activities.PrealarmActivity;
import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.database.PushAlarmHandlerReceiver;
import com.miverel.esafemepro.managers.ComProtocolManager;
import com.miverel.esafemepro.managers.ForegroundNotificationManager;
import com.miverel.esafemepro.managers.NotificationsMonitor;
import com.miverel.esafemepro.managers.SMSManager;
import com.miverel.esafemepro.managers.TagDetector;
import com.miverel.esafemepro.managers.indoor.BeaconLocationManager;
import com.miverel.esafemepro.managers.indoor.WifiDetector;
import com.miverel.esafemepro.managers.location.LocationManager;
import com.miverel.esafemepro.models.Beacon;
import com.miverel.esafemepro.models.CurrentLocation;
import com.miverel.esafemepro.models.Event;
import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.models.ModeAlarmInfo;
import com.miverel.esafemepro.models.PushAlarm;
import com.miverel.esafemepro.models.RawSoundFiles;
import com.miverel.esafemepro.pti.PtiController;
import com.miverel.esafemepro.utils.Alarm;
import com.miverel.esafemepro.utils.DataConnectionListener;
import com.miverel.esafemepro.utils.Log;
import com.miverel.esafemepro.utils.SettingsManageable;
import com.miverel.esafemepro.utils.Speaker;
import com.miverel.esafemepro.utils.WarningNotification;
import com.miverel.pti.battery.BatteryListener;
import com.miverel.pti.tracker.TrackerListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;

/**
 * Central listener for this service: turns geofence, timer, beacon, Wi-Fi, data-network and
 * push-alarm callbacks into server events, client messages, broadcasts and prealarm screens.
 */
public class MainService extends Service implements
        ComProtocolManager.IComProtocolManagerListener,
        SMSManager.ISMSListener,
        TagDetector.ITagListener,
        LocationManager.ILocationListener,
        NotificationsMonitor.INotificationsMonitorListener,
        BatteryListener,
        TrackerListener,
        PtiController.IPtiListener,
        BeaconLocationManager.IBeaconLocationListener,
        WifiDetector.IWifiListener,
        SettingsManageable.ISettingsListener,
        DataConnectionListener.IDataConnectionListener,
        PushAlarmHandlerReceiver.Receiver,
        MqttCallbackExtended {
    private static final String TAG;

    // Indoor/Outdoor
    private int indoorOutdoorStatus = Preferences.getIndoorOutdoorState();
    /**
     * Holds the last reported beacon; a callback whose UUID matches it is ignored, so clearing it
     * is what lets the same beacon be reported again.
     */
    private Beacon nearestBeacon;

    // Various
    private PtiController ptiController;
    private Speaker speaker;
    /**
     * Kept only so it can be cancelled once no push alarm is left to load.
     */
    private Alarm alarmCheckPushAlarms = null;
    private String wifiBssid = "";
    /**
     * Remaining countdown in seconds, kept in step with what is sent to clients; 0 whenever no
     * timer runs.
     */
    private int timer = 0;

    @Override
    public void onGeofenceOutDetected() {
        Log.i(TAG, "Geofence OUT is detected");
        // The toast and the speech are skipped when no text is set, but the event below is sent
        // either way.
        if (!TextUtils.isEmpty(LoneWorkerParameters.getInstance(getApplicationContext()).getGeofenceAlarmTextOut())) {
            Toast.makeText(getApplicationContext(), LoneWorkerParameters.getInstance(getApplicationContext()).getGeofenceAlarmTextOut(), Toast.LENGTH_SHORT).show();
            if (speaker != null)
                speaker.speak(LoneWorkerParameters.getInstance(getApplicationContext()).getGeofenceAlarmTextOut());
        }

        //event Geofence Alarm OUT
        Event event = new Event(23, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
        event.send();
    }

    @Override
    public void onGeofenceInDetected() {
        Log.i(TAG, "Geofence IN is detected");
        // The toast and the speech are skipped when no text is set, but the event below is sent
        // either way.
        if (!TextUtils.isEmpty(LoneWorkerParameters.getInstance(getApplicationContext()).getGeofenceAlarmText())) {
            Toast.makeText(getApplicationContext(), LoneWorkerParameters.getInstance(getApplicationContext()).getGeofenceAlarmText(), Toast.LENGTH_SHORT).show();
            if (speaker != null)
                speaker.speak(LoneWorkerParameters.getInstance(getApplicationContext()).getGeofenceAlarmText());
        }

        //event Geofence Alarm IN
        Event event = new Event(22, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
        event.send();
    }

    @Override
    public void onTimerStarted(int minutes) {
        Log.i(TAG, "Timer is started for " + minutes + " minutes");
        // Stored in seconds, like onTimerUpdated, so clients always get one unit: 5 minutes gives
        // 300.
        timer = minutes * 60;
        sendMessage2Clients(20, timer, 0, null);
    }

    @Override
    public void onTimerStopped() {
        Log.i(TAG, "Timer is stopped");
        timer = 0;
        sendMessage2Clients(21, 0, 0, null);
    }

    @Override
    public void onTimerUpdated(int seconds) {
        Log.i(TAG, "Timer is decremented by 1s, alarm in " + seconds + "s");
        timer = seconds;
        sendMessage2Clients(25, seconds, 0, null);
    }

    @Override
    public void onTimerElapsed() {
        // Update infos
        timer = 0;
        // Stop the controller's timer before the prealarm opens, so it cannot fire again
        // underneath it.
        if (ptiController != null)
            ptiController.stopTimer();

        // Start prealarm after end of timer
        Bundle extras = new Bundle();
        extras.putString("title_text", getResources().getString(R.string.end_of_timer));
        extras.putString("message_text", getResources().getString(R.string.alert_in));
        extras.putString("slider1_text", getResources().getString(R.string.cancel));
        extras.putBoolean("show_circle_progress", true);
        // For example, a prealarm duration of 2 gives a timeout of 120.
        extras.putInt("timeout", LoneWorkerParameters.getInstance().getTimerPrealarmDuration() * 60);  // Convert minutes of prealarm to seconds
        extras.putInt("volume", LoneWorkerParameters.getInstance(this).getPrealarmVolume());
        // A sound value of 0 or less leaves "sound" out of the extras.
        if (LoneWorkerParameters.getInstance(this).getPrealarmSound() > 0)
            extras.putInt("sound", RawSoundFiles.get(LoneWorkerParameters.getInstance(this).getPrealarmSound()));
        extras.putBoolean("vibrator", LoneWorkerParameters.getInstance(this).getPrealarmVibrator());
        extras.putBoolean("flash_camera", LoneWorkerParameters.getInstance(this).getPrealarmFlash());
        extras.putBoolean("flash_screen", true);
        // Slide and timeout report different codes, so a cancel can be told apart from a prealarm
        // that ran out.
        extras.putInt("msg_slide_complete", 9);
        extras.putInt("msg_timeout", 10);

        // In accessibility service mode send a broadcast, otherwise start the prealarm activity
        if (LoneWorkerParameters.getInstance().getAccessibilityService()) {
            Intent intentPrealarmActivity = new Intent("com.miverel.esafemepro.START_PREALARM");
            intentPrealarmActivity.putExtras(extras);
            sendBroadcast(intentPrealarmActivity);
        } else {
            Intent intentPrealarmActivity = new Intent(this, PrealarmActivity.class);
            intentPrealarmActivity.putExtras(extras);
            // Needed because this is started from a Service rather than an Activity; without it
            // startActivity throws.
            intentPrealarmActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentPrealarmActivity);
        }
    }

    @Override
    public void onModeAlarmStopped(String comment) {
        // Forward message to main activity
        sendMessage2Clients(43, 0, 0, null);

        if (LoneWorkerParameters.getInstance().getAlarmFinishedAlarmScreen()) {
            // Generate an event "ask finished alarm"
            long eventDate = new Date ().getTime ();
            // Sent before the formatting step, so it still goes out if that step throws.
            Event event = new Event(48, "".getBytes(), eventDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
            event.send();
            // Generate an event "finished alarm"
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The start time is written in UTC with no separators, for example 20240131235959.
                // format throws IllegalArgumentException if the value is not a date or a number;
                // the catch then drops only this second event.
                String dateFormatUTCModeAlarmStart = dateFormat.format(ModeAlarmInfo.getInstance().getSysDate());
                // Fields are joined with commas and the comment comes last unescaped, so a comma
                // inside it adds extra fields to the text.
                String eventText = "EVENTSRC=" + Preferences.getLicence() + "," + ModeAlarmInfo.getInstance().getType() + "," + dateFormatUTCModeAlarmStart + "," + comment;
                event = new Event(50, eventText.getBytes(), eventDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                event.send();
            } catch (IllegalArgumentException exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public void onSmartbandConnected() {
        // Stop warning sound
        stopWarningSound();
    }

    @Override
    public void onSmartbandLost() {
        // Create a full screen intent to wake up device
        new WarningNotification ().showNotificationWithFullScreenIntent (MainService.this, getResources ().getString (R.string.warning), getResources ().getString (R.string.smartband_disconnected) + " !");
        // Send message to activity to stop timer
        sendMessage2Clients(61, 0, 0, null);
        // Start warning sound
        startWarningSound();
    }

    @Override
    public void onLocationUpdated(String nearestBeaconUUID) {
        // Empty or null UUIDs are dropped before any substring call.
        if (TextUtils.isEmpty(nearestBeaconUUID))
            return;

        // Ignore if the nearest beacon did not change
        if (nearestBeacon != null && nearestBeaconUUID.equals(nearestBeacon.getUuid()))
            return;

        // The short ID keeps characters from index 9 onward, so the UUID must be at least 9
        // characters long; "B" is put in front.
        Log.i(TAG, "New beacon location B" + nearestBeaconUUID.substring(9));
        // Replaced before the mode checks, so a repeat of this beacon is ignored even when the
        // current mode sent no event for it.
        nearestBeacon = new Beacon(); // Create a new beacon
        nearestBeacon.setUuid(nearestBeaconUUID);
        long eventDate = new Date().getTime();

        // Mode 0 = All tags
        if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorDetectionMode() == 0) {   // All tags
            //event TAG
            Event event = new Event(10, ("B" + nearestBeaconUUID.substring(9)).getBytes(), eventDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
            if (LoneWorkerParameters.getInstance(this).getSendLastTagOnly())
                event.sendLastTagOnly(); // Update indoor event but only the last one will be sent to SDS server
            else
                event.send();
        }
        // Mode 1 = Tags only if current state is 1
        else if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorDetectionMode() == 1) {
            // Mode 1 reports a tag only while the state is 1; the beacon is still remembered and
            // broadcast.
            if (indoorOutdoorStatus == 1) {
                //event TAG
                Event event = new Event(10, ("B" + nearestBeaconUUID.substring(9)).getBytes(), eventDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                if (LoneWorkerParameters.getInstance(this).getSendLastTagOnly())
                    event.sendLastTagOnly(); // Update indoor event but only the last one will be sent to SDS server
                else
                    event.send();
            }
        }
        // Mode 2 = Tags only if indoor/outdoor state is known
        else if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorDetectionMode() == 2) {
            if (indoorOutdoorStatus != -1) {
                //event TAG
                Event event = new Event(10, ("B" + nearestBeaconUUID.substring(9)).getBytes(), eventDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                if (LoneWorkerParameters.getInstance(this).getSendLastTagOnly())
                    event.sendLastTagOnly(); // Update indoor event but only the last one will be sent to SDS server
                else
                    event.send();
            }
        } // Mode 3 = A detected tag sets the indoor state
        else if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorDetectionMode() == 3) {

            // Only an unknown state is set to 1 here; an existing 0 or 1 is left as it is. The
            // indoor event is sent before the tag event.
            if (indoorOutdoorStatus == -1) {
                indoorOutdoorStatus = 1;
                Preferences.setIndoorOutdoorState(indoorOutdoorStatus);

                //event INDOOR
                Event event = new Event(41, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                event.send();

                // Show indoor state feedback
                if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorFeedbackEnable()) {
                    // The notification and both client messages are sent only when feedback is
                    // enabled; the state change and its event happen regardless.
                    ForegroundNotificationManager foregroundNotificationManager = ForegroundNotificationManager.getInstance();
                    foregroundNotificationManager.indoor();
                    sendMessage2Clients(30, 0, 0, null);
                    sendMessage2Clients(19, 0, 0, null);
                }
            }

            //event TAG
            Event event = new Event(10, ("B" + nearestBeaconUUID.substring(9)).getBytes(), eventDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
            if (LoneWorkerParameters.getInstance(this).getSendLastTagOnly())
                event.sendLastTagOnly(); // Update indoor event but only the last one will be sent to SDS server
            else
                event.send();
        }

        // Send broadcast with beacon UUID
        Intent intent = new Intent("com.miverel.esafemepro.TAG_DETECTED");
        // Broadcast for every mode, including modes other than 0 to 3 and cases where no event was
        // sent.
        intent.putExtra("id", "B" + nearestBeaconUUID.substring(9));
        intent.putExtra("date", eventDate);
        sendBroadcast(intent);
    }

    @Override
    public void onBatteryLevelUpdated(String beaconId, int percentage) {
        if (TextUtils.isEmpty(beaconId))
            return;

        // Update beacon battery level (only if it is the nearest one)
        Log.i(TAG, "Update of battery level " + percentage + "% for beacon B" + beaconId.substring(9));
        // Only the nearest beacon is reported, and only when its level differs from the stored
        // one, so the same percentage is sent once.
        if (nearestBeacon != null && beaconId.equals(nearestBeacon.getUuid()) && percentage != nearestBeacon.getBatteryLevel()) {
            nearestBeacon.setBatteryLevel(percentage);

            // Mode 1 = Tags only if current state is 1
            if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorDetectionMode() == 1) {
                // Only mode 1 depends on the state; every other mode sends the level without
                // checking it.
                if (indoorOutdoorStatus == 1)
                    new Event (10, ("B" + beaconId.substring (9) + ":" + percentage).getBytes (), new Date ().getTime (), 0, CurrentLocation.getInstance ().getTime (), (float)CurrentLocation.getInstance ().getLatitude (), (float)CurrentLocation.getInstance ().getLongitude (), CurrentLocation.getInstance ().getAltitude (), CurrentLocation.getInstance ().getSpeed (), CurrentLocation.getInstance ().getBearing (), "").send ();
            }
            else
                new Event (10, ("B" + beaconId.substring (9) + ":" + percentage).getBytes (), new Date ().getTime (), 0, CurrentLocation.getInstance ().getTime (), (float)CurrentLocation.getInstance ().getLatitude (), (float)CurrentLocation.getInstance ().getLongitude (), CurrentLocation.getInstance ().getAltitude (), CurrentLocation.getInstance ().getSpeed (), CurrentLocation.getInstance ().getBearing (), "").send ();
        }
    }

    @Override
    public void onNoBeaconDetected() {
        Log.i(TAG, "No more beacons detected");
        // Check if option "send no beacons event" is activated
        if (LoneWorkerParameters.getInstance(this).getIndoorBeaconEventNoBeacon()) {
            // With no nearest beacon the event carries an empty payload.
            String beaconId = "";
            if (nearestBeacon != null)
                beaconId = "B" + nearestBeacon.getUuid().substring(9);

            //event INDOOR BEACON NOBEACON
            Event event = new Event(47, beaconId.getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
            event.send();
            // Cleared only when the option is on; otherwise the last beacon stays remembered and
            // is not reported again if it reappears.
            nearestBeacon = null;
        }
    }

    @Override
    public void onWifiDetected(String bssid) {
        Log.i(TAG, "New hotspot WIFI is detected");
        // The full BSSID is stored and sent to clients before it is shortened; this happens even
        // when no event is sent.
        wifiBssid = bssid;
        sendMessage2Clients(34, 0, 0, bssid);

        //event TAG (WIFI hotspot ID)
        bssid = bssid.replaceAll(":", "");
        // Only a 12-character ID after removing colons is reported, and only its last 8
        // characters: "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", then "CCDDEEFF". Any other
        // length sends no event.
        if (bssid.length() == 12) {
            bssid = bssid.substring(4);

            Event event = new Event(10, bssid.getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
            if (LoneWorkerParameters.getInstance(this).getSendLastTagOnly())
                event.sendLastTagOnly(); // Update indoor event but only the last one will be sent to SDS server
            else
                event.send();
        }
    }

    @Override
    public void onWifiEnabled() {
        // Same message code as onWifiDisabled; the empty text is what separates enabled from
        // disabled.
        sendMessage2Clients(99, 0, 0, "");
    }

    @Override
    public void onWifiDisabled() {
        Toast.makeText(App.getContext(), getResources().getString(R.string.wifi_not_enabled), Toast.LENGTH_LONG).show();

        String msg = getResources().getString(R.string.wifi_not_enabled);
        sendMessage2Clients(99, 0, 0, msg);
    }

    @Override
    public void onDataConnected() {
        Log.i(TAG, "Data connected");
        // Refresh event counter into notification drawer
        getEventsCount();
        // Speech and vibration happen only once the controller exists and monitoring is enabled;
        // the event count above is refreshed in every case.
        if (ptiController != null && LoneWorkerParameters.getInstance().getDataNetworkMonitoringEnable()) {
            if (speaker != null)
                speaker.speak(LoneWorkerParameters.getInstance().getDataNetworkMonitoringConnectText());
            // 1500 is passed as a millisecond length.
            if (LoneWorkerParameters.getInstance().getDataNetworkMonitoringVibrator())
                vibrate(1500L);
        }
    }

    @Override
    public void onDataDisconnected() {
        Log.i(TAG, "Data disconnected");
        // Same conditions as onDataConnected, but with the lost text; the event count is not
        // refreshed here.
        if (ptiController != null && LoneWorkerParameters.getInstance().getDataNetworkMonitoringEnable()) {
            if (speaker != null)
                speaker.speak(LoneWorkerParameters.getInstance().getDataNetworkMonitoringLostText());
            if (LoneWorkerParameters.getInstance().getDataNetworkMonitoringVibrator())
                vibrate(1500L);
        }
    }

    @Override
    public void onPushAlarmLoaded (PushAlarm pushAlarm) {
        // Start prealarm
        if (pushAlarm != null) {
            Log.i(TAG, "push alarm loaded from database push alarms table");

            Bundle extras = new Bundle ();
            extras.putString ("title_text", pushAlarm.getTitleText ());
            extras.putInt ("title_color", pushAlarm.getTitleColor ());
            extras.putInt ("title_background", pushAlarm.getTitleBackground ());
            extras.putFloat ("title_size", pushAlarm.getTitleSize ());
            extras.putInt ("title_style", pushAlarm.getTitleStyle ());
            extras.putString ("message_text", pushAlarm.getMessageText ());
            extras.putInt ("message_color", pushAlarm.getMessageColor ());
            extras.putInt ("message_background", pushAlarm.getMessageBackground ());
            extras.putFloat ("message_size", pushAlarm.getMessageSize ());
            extras.putInt ("message_style", pushAlarm.getMessageStyle ());
            extras.putString ("slider1_text", pushAlarm.getButtonAckText ());
            extras.putInt ("slider1_color", pushAlarm.getButtonAckColor ());
            extras.putInt ("slider1_background", pushAlarm.getButtonAckBackground ());
            extras.putString ("slider2_text", pushAlarm.getButtonNackText ());
            extras.putInt ("slider2_color", pushAlarm.getButtonNackColor ());
            extras.putInt ("slider2_background", pushAlarm.getButtonNackBackground ());
            extras.putInt ("timeout", pushAlarm.getDuration ());
            extras.putInt ("volume", pushAlarm.getVolume ());
            extras.putInt ("sound", pushAlarm.getSound());
            extras.putBoolean ("vibrator", pushAlarm.isVibrator ());
            extras.putBoolean ("flash_camera", pushAlarm.isFlashCamera ());
            extras.putBoolean ("flash_screen", pushAlarm.isFlashScreen ());
            extras.putBoolean("button_mute", pushAlarm.isButtonMute ());
            extras.putInt ("button_mute_background", pushAlarm.getButtonMuteBackground ());
            extras.putInt ("button_mute_icon_color", pushAlarm.getButtonMuteIconColor ());
            extras.putInt ("button_map_background", pushAlarm.getButtonMapBackground ());
            extras.putInt ("button_map_icon_color", pushAlarm.getButtonMapIconColor ());
            extras.putBoolean("show_circle_progress", false);
            // Slide 2 and timeout both report 13, so a push alarm that runs out counts the same as
            // the second slider.
            extras.putInt("msg_slide_complete", 12);
            extras.putInt("msg_slide_complete2", 13);
            extras.putInt("msg_timeout", 13);
            extras.putString ("metadata", pushAlarm.getMetadata ());
            // The id goes with the extras so the result can be linked to this database row.
            extras.putBoolean ("indoor", pushAlarm.isIndoor ());
            extras.putInt ("id", pushAlarm.getId ());

            // In accessibility service mode send a broadcast, otherwise start the prealarm activity
            if (LoneWorkerParameters.getInstance().getAccessibilityService()) {
                Intent intentPrealarmActivity = new Intent("com.miverel.esafemepro.START_PREALARM");
                intentPrealarmActivity.putExtras(extras);
                sendBroadcast(intentPrealarmActivity);
            } else {
                Intent intentPrealarmActivity = new Intent(this, PrealarmActivity.class);
                intentPrealarmActivity.putExtras(extras);
                intentPrealarmActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentPrealarmActivity);
            }
        } else
            Log.i (TAG, "No push alarm loaded");

        // Stop alarm if no push alarm pending
        if (pushAlarm == null && this.alarmCheckPushAlarms != null) {
            this.alarmCheckPushAlarms.cancel (MainService.this);
            this.alarmCheckPushAlarms = null;
        }
    }

}
