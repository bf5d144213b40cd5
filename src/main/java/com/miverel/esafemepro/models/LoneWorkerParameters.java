/*
 * Exposes the lone-worker protection settings as typed getters over an XML document held in
 * inherited SettingsManageable state. Each getter builds a one-element path naming a top-level
 * element and passes it, with a typed default, to an inherited reader. One lazily created instance
 * is shared by all callers, so everyone sees the same loaded document. Only the timer value is
 * ever written back: setTimerValue edits the loaded tree, then rewrites loneworker.xml in private
 * app storage, and it does nothing when no document is loaded.
 */
package com.miverel.esafemepro.models;

import android.content.Context;

import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.utils.JDOMParser;
import com.miverel.esafemepro.utils.Log;
import com.miverel.esafemepro.utils.SettingsManageable;

import java.io.FileOutputStream;
import java.io.IOException;

import org.jdom2.Element;

/**
 * Lone-worker protection settings, from loneworker.xml. Elements are named after the getters
 * (getAlarmEnable reads &lt;alarmEnable&gt;).
 */
public class LoneWorkerParameters extends SettingsManageable {

    /**
     * Created by the first getInstance call and kept for the life of the process. Both getInstance
     * overloads return it.
     */
    private static LoneWorkerParameters loneWorkerParameters = null;

    /**
     * Private, so the shared instance is the only one and all callers read the same settings.
     */
    private LoneWorkerParameters() {
    }

    public static synchronized LoneWorkerParameters getInstance() {
        if (loneWorkerParameters == null) {
            loneWorkerParameters = new LoneWorkerParameters();
        }
        return loneWorkerParameters;
    }

    /**
     * The context is not used; same as getInstance().
     */
    public static synchronized LoneWorkerParameters getInstance(Context context) {
        return getInstance();
    }

    /**
     * Alerts and the SOS badge go through the accessibility service.
     */
    public boolean getAccessibilityService() {
        // Like every getter here, this passes the reader a one-element path and a default. This
        // class keeps no copy of any value, so each call reads the document as it is at that
        // moment.
        return getBooleanFromJdomParser(new String[]{"accessibilityService"}, false);
    }

    public boolean getAdmin() {
        return getBooleanFromJdomParser(new String[]{"admin"}, false);
    }

    public boolean getAlarmEnable() {
        return getBooleanFromJdomParser(new String[]{"alarmEnable"}, false);
    }

    public boolean getAlarmFinishedAlarmScreen() {
        return getBooleanFromJdomParser(new String[]{"alarmFinishedAlarmScreen"}, false);
    }

    public boolean getAlarmFlash() {
        return getBooleanFromJdomParser(new String[]{"alarmFlash"}, false);
    }

    public boolean getAlarmLoudspeaker() {
        return getBooleanFromJdomParser(new String[]{"alarmLoudspeaker"}, false);
    }

    /**
     * Seconds between alarm notifications, 0 for none.
     */
    public int getAlarmNotificationInterval() {
        // The default is also 0, so no alarm notifications are sent unless the element sets an
        // interval.
        return getIntFromJdomParser(new String[]{"alarmNotificationInterval"}, 0);
    }

    /**
     * Comma-separated numbers, "" for none.
     */
    public String getAlarmPhoneNumber() {
        return getStringFromJdomParser(new String[]{"alarmPhoneNumber"}, "");
    }

    /**
     * An AudioManager ringer mode (2 normal).
     */
    public int getAlarmRingerMode() {
        // The other AudioManager ringer modes are 0 for silent and 1 for vibrate. The default of 2
        // keeps the ringer audible.
        return getIntFromJdomParser(new String[]{"alarmRingerMode"}, 2);
    }

    public boolean getAlarmSosWithoutLoudspeaker() {
        return getBooleanFromJdomParser(new String[]{"alarmSosWithoutLoudspeaker"}, false);
    }

    /**
     * Minutes, 0 for no timeout.
     */
    public int getAlarmTimeout() {
        // The default is 0, so an alarm has no timeout unless the element sets one.
        return getIntFromJdomParser(new String[]{"alarmTimeout"}, 0);
    }

    public boolean getAlgoFallEnable() {
        return getBooleanFromJdomParser(new String[]{"algoFallEnable"}, false);
    }

    /**
     * 1 to 10.
     */
    public int getAlgoFallScale() {
        // The default of 5 sits in the middle of the range.
        return getIntFromJdomParser(new String[]{"algoFallScale"}, 5);
    }

    /**
     * Minimum ms between accelerometer samples.
     */
    public int getAcceleroSampling() {
        // The default of 15 ms allows at most about 66 samples per second (1000 / 15 = 66.7).
        return getIntFromJdomParser(new String[]{"acceleroSampling"}, 15);
    }

    public boolean getButtonSosEnable() {
        return getBooleanFromJdomParser(new String[]{"buttonSosEnable"}, false);
    }

    public boolean getButtonSosVibrator() {
        return getBooleanFromJdomParser(new String[]{"buttonSosVibrator"}, false);
    }

    public boolean getButtonStopEnable() {
        // Passes true as the default, unlike the SOS button switches above, which pass false.
        return getBooleanFromJdomParser(new String[]{"buttonStopEnable"}, true);
    }

    /**
     * The connect text and the lost text are separate elements, and both default to an empty
     * string.
     */
    public String getDataNetworkMonitoringConnectText() {
        return getStringFromJdomParser(new String[]{"dataNetworkMonitoringConnectText"}, "");
    }

    public boolean getDataNetworkMonitoringEnable() {
        return getBooleanFromJdomParser(new String[]{"dataNetworkMonitoringEnable"}, false);
    }

    public String getDataNetworkMonitoringLostText() {
        return getStringFromJdomParser(new String[]{"dataNetworkMonitoringLostText"}, "");
    }

    public boolean getDataNetworkMonitoringVibrator() {
        return getBooleanFromJdomParser(new String[]{"dataNetworkMonitoringVibrator"}, false);
    }

    public String getDisableText() {
        return getStringFromJdomParser(new String[]{"disableText"}, "");
    }

    public String getEnableText() {
        return getStringFromJdomParser(new String[]{"enableText"}, "");
    }

    public int getEsafemeSosCounter() {
        return getIntFromJdomParser(new String[]{"esafemeSosCounter"}, 0);
    }

    public boolean getEsafemeSosPrealarm() {
        return getBooleanFromJdomParser(new String[]{"esafemeSosPrealarm"}, false);
    }

    /**
     * ms.
     */
    public int getEsafemeSosTimeout() {
        // The default of 10000 ms is 10 seconds.
        return getIntFromJdomParser(new String[]{"esafemeSosTimeout"}, 10000);
    }

    public String getFallAlarmText() {
        return getStringFromJdomParser(new String[]{"fallAlarmText"}, "");
    }

    public String getGeofenceAlarmText() {
        return getStringFromJdomParser(new String[]{"geofenceAlarmText"}, "");
    }

    public String getGeofenceAlarmTextOut() {
        return getStringFromJdomParser(new String[]{"geofenceAlarmTextOut"}, "");
    }

    /**
     * "d,latitude,longitude,radius".
     */
    public String getGeofenceArea1() {
        // Area is the class documented with this same format. Areas 2 to 5 are read from their own
        // elements, each with the same empty default.
        return getStringFromJdomParser(new String[]{"geofenceArea1"}, "");
    }

    public String getGeofenceArea2() {
        return getStringFromJdomParser(new String[]{"geofenceArea2"}, "");
    }

    public String getGeofenceArea3() {
        return getStringFromJdomParser(new String[]{"geofenceArea3"}, "");
    }

    public String getGeofenceArea4() {
        return getStringFromJdomParser(new String[]{"geofenceArea4"}, "");
    }

    public String getGeofenceArea5() {
        return getStringFromJdomParser(new String[]{"geofenceArea5"}, "");
    }

    public boolean getGeofenceEnable() {
        return getBooleanFromJdomParser(new String[]{"geofenceEnable"}, false);
    }

    public int getGeofenceUndefArea() {
        return getIntFromJdomParser(new String[]{"geofenceUndefArea"}, 0);
    }

    public String getImmobilityAlarmText() {
        return getStringFromJdomParser(new String[]{"immobilityAlarmText"}, "");
    }

    public boolean getImmobilityEnable() {
        return getBooleanFromJdomParser(new String[]{"immobilityEnable"}, false);
    }

    public boolean getImmobilityEnableWhenCharging() {
        return getBooleanFromJdomParser(new String[]{"immobilityEnableWhenCharging"}, false);
    }

    public boolean getImmobilityPrealarmAckByMove() {
        return getBooleanFromJdomParser(new String[]{"immobilityPrealarmAckByMove"}, false);
    }

    /**
     * The default of 5 is the same as the getAlgoFallScale default.
     */
    public int getImmobilityScale() {
        return getIntFromJdomParser(new String[]{"immobilityScale"}, 5);
    }

    /**
     * Minutes.
     */
    public int getImmobilityTimeout() {
        // The default is 5 minutes.
        return getIntFromJdomParser(new String[]{"immobilityTimeout"}, 5);
    }

    public boolean getIndoorBeaconEnable() {
        return getBooleanFromJdomParser(new String[]{"indoorBeaconEnable"}, false);
    }

    public boolean getIndoorBeaconEventNoBeacon() {
        return getBooleanFromJdomParser(new String[]{"indoorBeaconEventNoBeacon"}, false);
    }

    public int getIndoorBeaconRssiAverage() {
        return getIntFromJdomParser(new String[]{"indoorBeaconRssiAverage"}, 3);
    }

    public int getIndoorBeaconRssiThreshold() {
        // RSSI readings are negative, so -90 is a weak signal. Values closer to 0 mean a stronger
        // signal.
        return getIntFromJdomParser(new String[]{"indoorBeaconRssiThreshold"}, -90);
    }

    public int getIndoorBeaconTimeout() {
        return getIntFromJdomParser(new String[]{"indoorBeaconTimeout"}, 30);
    }

    public String getIndoorFilters() {
        return getStringFromJdomParser(new String[]{"indoorFilters"}, "");
    }

    /**
     * 0 for no Wi-Fi scan.
     */
    public int getIndoorScanInterval() {
        // The default of 0 means no Wi-Fi scan runs unless the element sets an interval.
        return getIntFromJdomParser(new String[]{"indoorScanInterval"}, 0);
    }

    public int getLocationDistanceInterval() {
        return getIntFromJdomParser(new String[]{"locationDistanceInterval"}, 0);
    }

    public boolean getLocationEnable() {
        return getBooleanFromJdomParser(new String[]{"locationEnable"}, false);
    }

    /**
     * 0 off, 1 to 3 the detection modes.
     */
    public int getLocationIndoorOutdoorDetectionMode() {
        // The default of 0 leaves detection off.
        return getIntFromJdomParser(new String[]{"locationIndoorOutdoorDetectionMode"}, 0);
    }

    public boolean getLocationIndoorOutdoorFeedbackEnable() {
        return getBooleanFromJdomParser(new String[]{"locationIndoorOutdoorFeedbackEnable"}, false);
    }

    public String getLocationIndoorOutdoorFeedbackIndoorText() {
        return getStringFromJdomParser(new String[]{"locationIndoorOutdoorFeedbackIndoorText"}, "");
    }

    public String getLocationIndoorOutdoorFeedbackOutdoorText() {
        return getStringFromJdomParser(new String[]{"locationIndoorOutdoorFeedbackOutdoorText"}, "");
    }

    public String getLocationIndoorOutdoorFeedbackUnknownText() {
        return getStringFromJdomParser(new String[]{"locationIndoorOutdoorFeedbackUnknownText"}, "");
    }

    public int getLocationTimeInterval() {
        return getIntFromJdomParser(new String[]{"locationTimeInterval"}, 0);
    }

    /**
     * The medallion and the smartband both default to 3 connection attempts.
     */
    public int getMedallionSosAttemptsConnectionBeforeSos() {
        return getIntFromJdomParser(new String[]{"medallionSosAttemptsConnectionBeforeSos"}, 3);
    }

    public boolean getMedallionSosConnectionLossSos() {
        return getBooleanFromJdomParser(new String[]{"medallionSosConnectionLossSos"}, false);
    }

    public boolean getMedallionSosEnable() {
        return getBooleanFromJdomParser(new String[]{"medallionSosEnable"}, false);
    }

    /**
     * Seconds.
     */
    public int getPrealarmDuration() {
        // The default is 30 seconds.
        return getIntFromJdomParser(new String[]{"prealarmDuration"}, 30);
    }

    public boolean getPrealarmFlash() {
        return getBooleanFromJdomParser(new String[]{"prealarmFlash"}, false);
    }

    /**
     * 4 digits, or "" for none.
     */
    public String getPrealarmPinCode() {
        return getStringFromJdomParser(new String[]{"prealarmPinCode"}, "");
    }

    /**
     * 0 for the default sound.
     */
    public int getPrealarmSound() {
        return getIntFromJdomParser(new String[]{"prealarmSound"}, 0);
    }

    public boolean getPrealarmVibrator() {
        // Passes true as the default, unlike getPrealarmFlash, which passes false.
        return getBooleanFromJdomParser(new String[]{"prealarmVibrator"}, true);
    }

    /**
     * Percent.
     */
    public int getPrealarmVolume() {
        // The default of 100 is full volume.
        return getIntFromJdomParser(new String[]{"prealarmVolume"}, 100);
    }

    public int getScreenSosCounter() {
        // The screen SOS counter defaults to 5, while the shake SOS counter defaults to 3.
        return getIntFromJdomParser(new String[]{"screenSosCounter"}, 5);
    }

    public boolean getScreenSosEnable() {
        return getBooleanFromJdomParser(new String[]{"screenSosEnable"}, false);
    }

    public boolean getScreenSosEnableDuringCall() {
        return getBooleanFromJdomParser(new String[]{"screenSosEnableDuringCall"}, false);
    }

    public boolean getScreenSosPrealarm() {
        return getBooleanFromJdomParser(new String[]{"screenSosPrealarm"}, false);
    }

    /**
     * ms.
     */
    public int getScreenSosTimeout() {
        // The default of 2000 ms is 2 seconds, a fifth of the getEsafemeSosTimeout default.
        return getIntFromJdomParser(new String[]{"screenSosTimeout"}, 2000);
    }

    public boolean getScreenSosVibrator() {
        return getBooleanFromJdomParser(new String[]{"screenSosVibrator"}, false);
    }

    public boolean getSendLastTagOnly() {
        return getBooleanFromJdomParser(new String[]{"sendLastTagOnly"}, false);
    }

    public String getSosAlarmText() {
        return getStringFromJdomParser(new String[]{"sosAlarmText"}, "");
    }

    public int getShakeSosCounter() {
        return getIntFromJdomParser(new String[]{"shakeSosCounter"}, 3);
    }

    public boolean getShakeSosEnable() {
        return getBooleanFromJdomParser(new String[]{"shakeSosEnable"}, false);
    }

    /**
     * 10 to 19; less 10, it is the scale level.
     */
    public int getShakeSosThreshold() {
        // The default of 15 gives scale level 5 (15 - 10). The ends of the range, 10 and 19, give
        // levels 0 and 9.
        return getIntFromJdomParser(new String[]{"shakeSosThreshold"}, 15);
    }

    public int getSmartbandCardiacArrestThreshold() {
        return getIntFromJdomParser(new String[]{"smartbandCardiacArrestThreshold"}, 30);
    }

    public int getSmartbandSosAttemptsConnectionBeforeSos() {
        return getIntFromJdomParser(new String[]{"smartbandSosAttemptsConnectionBeforeSos"}, 3);
    }

    public boolean getSmartbandSosConnectionLoss() {
        return getBooleanFromJdomParser(new String[]{"smartbandSosConnectionLoss"}, false);
    }

    public boolean getSmartbandSosEnable() {
        return getBooleanFromJdomParser(new String[]{"smartbandSosEnable"}, false);
    }

    /**
     * Heart rate (beats per minute) from which the SOS is raised.
     */
    public int getSmartbandSosThreshold() {
        // The default is 150 beats per minute.
        return getIntFromJdomParser(new String[]{"smartbandSosThreshold"}, 150);
    }

    public boolean getSoundBeaconEnable() {
        return getBooleanFromJdomParser(new String[]{"soundBeaconEnable"}, false);
    }

    public int getSoundBeaconSound() {
        return getIntFromJdomParser(new String[]{"soundBeaconSound"}, 0);
    }

    public int getTiltFallDuration() {
        return getIntFromJdomParser(new String[]{"tiltFallDuration"}, 10);
    }

    public boolean getTiltFallEnable() {
        return getBooleanFromJdomParser(new String[]{"tiltFallEnable"}, false);
    }

    public boolean getTiltFallEnableWhenCharging() {
        return getBooleanFromJdomParser(new String[]{"tiltFallEnableWhenCharging"}, false);
    }

    public int getTiltFallThreshold() {
        return getIntFromJdomParser(new String[]{"tiltFallThreshold"}, 60);
    }

    /**
     * Minutes.
     */
    public int getTimerMaxTime() {
        // The default of 480 minutes is 8 hours.
        return getIntFromJdomParser(new String[]{"timerMaxTime"}, 480);
    }

    /**
     * Minutes.
     */
    public int getTimerPrealarmDuration() {
        // The default is 1 minute.
        return getIntFromJdomParser(new String[]{"timerPrealarmDuration"}, 1);
    }

    public boolean getTimerTimerOnPhone() {
        return getBooleanFromJdomParser(new String[]{"timerTimerOnPhone"}, false);
    }

    /**
     * Minutes, -1 when none is set.
     */
    public int getTimerValue() {
        // The -1 default lets callers tell an unset timer from a timer of 0 minutes.
        return getIntFromJdomParser(new String[]{"timerValue"}, -1);
    }

    /**
     * Stores the timer value in the loaded settings and in loneworker.xml. Nothing is stored
     * while no settings are loaded.
     */
    public void setTimerValue(int timerValue) {
        // Reads the inherited field once, so the null check and the writes below all use the same
        // parser object.
        JDOMParser parser = jdomParser;
        // With no loaded root there is no tree to edit. The call returns silently and leaves both
        // memory and the file unchanged.
        if (parser == null || parser.getRootElement() == null) {
            return;
        }
        // Looks only for a direct child of the root, which is the same one-element path that
        // getTimerValue reads.
        Element element = parser.getRootElement().getChild("timerValue");
        if (element == null) {
            // When the element is missing it is appended as the root's last child, so the first
            // call adds it instead of failing.
            element = new Element("timerValue");
            parser.getRootElement().addContent(element);
        }
        // String.valueOf gives the plain decimal form, so 30 becomes "30" and -1 becomes "-1".
        element.setText(String.valueOf(timerValue));
        // MODE_PRIVATE replaces any existing loneworker.xml in the app's private files directory
        // with the whole current tree. try-with-resources closes the stream even when write
        // throws.
        try (FileOutputStream outputStream = App.getContext().openFileOutput("loneworker.xml", Context.MODE_PRIVATE)) {
            parser.write(outputStream);
        } catch (IOException e) {
            // A failed write is only logged. The in-memory element already holds the new value, so
            // the file and the loaded settings differ until a later write succeeds.
            Log.e("LoneWorkerParameters", "Cannot write loneworker.xml: " + e.getMessage());
        }
    }
}
