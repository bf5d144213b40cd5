package com.miverel.esafemepro.services;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;
import com.miverel.esafemepro.R;
import com.miverel.esafemepro.activities.PrealarmActivity;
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
import com.miverel.esafemepro.models.CurrentLocation;
import com.miverel.esafemepro.models.Event;
import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.models.ModeAlarmInfo;
import com.miverel.esafemepro.models.ProParameters;
import com.miverel.esafemepro.models.RawSoundFiles;
import com.miverel.esafemepro.pti.PtiController;
import com.miverel.esafemepro.pti.Sos;
import com.miverel.esafemepro.pti.SoundBeacon;
import com.miverel.esafemepro.utils.AccessibilityServiceStatusListener;
import com.miverel.esafemepro.utils.DataConnectionListener;
import com.miverel.esafemepro.utils.FileLogger;
import com.miverel.esafemepro.utils.Log;
import com.miverel.esafemepro.utils.PowerSaveListener;
import com.miverel.esafemepro.utils.SettingsManageable;
import com.miverel.esafemepro.utils.Speaker;
import com.miverel.esafemepro.utils.TonePlayer;
import com.miverel.esafemepro.utils.WarningNotification;
import com.miverel.pti.battery.BatteryListener;
import com.miverel.pti.common.Accelerometer;
import com.miverel.pti.tracker.TrackerListener;
import java.util.Date;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;

/**
 * Central service that receives callbacks from the detectors, the PTI controller and the
 * connection managers and turns them into sent Events, broadcasts, client messages and warnings.
 * Every Event it builds takes its position fields from the CurrentLocation singleton at the moment
 * of the callback.
 */
public class MainService extends Service implements ComProtocolManager
        .IComProtocolManagerListener, SMSManager.ISMSListener, TagDetector
        .ITagListener, LocationManager.ILocationListener,
        NotificationsMonitor.INotificationsMonitorListener,
        BatteryListener, TrackerListener,
        PtiController.IPtiListener,
        BeaconLocationManager.IBeaconLocationListener, WifiDetector.IWifiListener,
        SettingsManageable.ISettingsListener, DataConnectionListener.IDataConnectionListener,
        PushAlarmHandlerReceiver.Receiver, MqttCallbackExtended {

    private PtiController ptiController;
    private SoundBeacon soundBeacon;
    private Speaker speaker;
    private FileLogger accLogger;
    private Accelerometer accelerometer;
    private AccessibilityServiceStatusListener accessibilityServiceStatusListener;
    private PowerSaveListener powerSaveListener;

    private static final String TAG;

    @Override
    public void onTagDetected(String tagId) {
        Log.i(TAG, "tag id=" + tagId + " is detected");

        long sysDate = new Date().getTime();

        // Latitude and longitude are narrowed to float. Near 50 degrees a float step is about
        // 3.8e-6 degrees, roughly 0.4 m.
        Event event = new Event(10, tagId.getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance()
                .getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                CurrentLocation.getInstance().getBearing(), "");
        // The tag event is sent only with GPRS reporting on. The tone, toast and broadcast below
        // happen either way.
        if (ProParameters.getInstance(this).getReportingGprs()) {
            if (LoneWorkerParameters.getInstance(this).getSendLastTagOnly()) {
                event.sendLastTagOnly();
            } else {
                event.send();
            }
        }

        TonePlayer.play(25);

        Toast.makeText(this, R.string.tag_detected, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent("com.miverel.esafemepro.TAG_DETECTED");
        intent.putExtra("id", tagId);
        // The broadcast carries the same timestamp as the event, so receivers can match the two.
        intent.putExtra("date", sysDate);
        sendBroadcast(intent);
    }

    @Override
    public void onTrackDetected() {
        Log.i(TAG, "Track is detected");

        new Event(6, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(),
                (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                CurrentLocation.getInstance().getBearing(), "").send();
    }

    @Override
    public void onTrackEnded() {
        Log.i(TAG, "Track is ended");
    }

    @Override
    public void onPtiStarted() {
        Log.i(TAG, "PTI is started");

        // The notification, stored status and client message are updated before the event is sent,
        // so clients see the new state first.
        ForegroundNotificationManager.getInstance().ptiOn();
        Preferences.setPtiStatus(true);
        sendMessage2Clients(46, 0, 0, null);

        new Event(1, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(),
                (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                CurrentLocation.getInstance().getBearing(), "").send();

        // The accessibility watcher exists only while this option is on. Otherwise any watcher
        // left from an earlier start is released.
        if (LoneWorkerParameters.getInstance().getAccessibilityService()) {
            accessibilityServiceStatusListener = new AccessibilityServiceStatusListener(this);
            accessibilityServiceStatusListener.listen(new AccessibilityServiceStatusListener.IAccessibilityServiceStatusListener() {
                @Override
                public void onAccessibilityServiceEnabled() {
                    // Every warning source shares one warning sound, so any of these recovery
                    // callbacks silences a warning raised by another source.
                    stopWarningSound();
                }

                @Override
                public void onAccessibilityServiceDisabled() {
                    // Disabling the accessibility service raises a warning only while it is still
                    // available. Losing availability always warns.
                    if (accessibilityServiceStatusListener.isAccessibilityServiceAvailable()) {
                        WarningNotification notification = new WarningNotification();
                        notification.showNotificationWithFullScreenIntent(
                                MainService.this,
                                getResources().getString(R.string.warning),
                                getResources().getString(R.string.error_access_service) + " !"
                        );
                        sendMessage2Clients(53, 0, 0, null);

                        startWarningSound();

                    }
                }

                @Override
                public void onAccessibilityServiceAvailable() {
                    stopWarningSound();
                }

                @Override
                public void onAccessibilityServiceUnavailable() {
                    WarningNotification notification = new WarningNotification();
                    notification.showNotificationWithFullScreenIntent(
                            MainService.this,
                            getResources().getString(R.string.warning),
                            getResources().getString(R.string.error_access_service) + " !"
                    );
                    sendMessage2Clients(53, 0, 0, null);

                    startWarningSound();
                }
            });
        } else {
            if (accessibilityServiceStatusListener != null) {
                accessibilityServiceStatusListener.unlisten();
                accessibilityServiceStatusListener = null;
            }
        }

        // Power-save monitoring runs for every PTI start, whatever the accessibility option.
        powerSaveListener = new PowerSaveListener(this);
        powerSaveListener.listen(new PowerSaveListener.IPowerSaveListener() {
            @Override
            public void onPowerSaveModeEnabled() {
                WarningNotification notification = new WarningNotification();
                notification.showNotificationWithFullScreenIntent(
                        MainService.this,
                        getResources().getString(R.string.warning),
                        getResources().getString(R.string.power_save_mode_activated) + " !"
                );
                sendMessage2Clients(55, 0, 0, null);

                startWarningSound();
            }

            @Override
            public void onPowerSaveModeDisabled() {
                stopWarningSound();
            }

            @Override
            public void onBatteryOptimizationsList() {
                // The battery-optimization warning and its recovery apply only to one manufacturer
                // string. On other devices both callbacks do nothing.
                if (Build.MANUFACTURER.equals("Xiaomi")) {
                    WarningNotification notification = new WarningNotification();
                    notification.showNotificationWithFullScreenIntent(
                            MainService.this,
                            getResources().getString(R.string.warning),
                            getResources().getString(R.string.background_activity_not_allowed) + " !"
                    );
                    sendMessage2Clients(57, 0, 0, null);

                    startWarningSound();
                }
            }

            @Override
            public void onNotOnBatteryOptimizationsList() {
                if (Build.MANUFACTURER.equals("Xiaomi")) {
                    stopWarningSound();
                }
            }
        });
    }

    @Override
    public void onPtiStopped() {
        Log.i(TAG, "PTI is stopped");

        // Status is cleared in the same order as onPtiStarted sets it.
        ForegroundNotificationManager.getInstance().ptiOff();
        Preferences.setPtiStatus(false);
        sendMessage2Clients(47, 0, 0, null);

        new Event(2, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(),
                (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                CurrentLocation.getInstance().getBearing(), "").send();

        // The accelerometer and its logger are dropped together, so a later start begins with
        // neither.
        if (accelerometer != null) {
            accelerometer.stopListen();
            accelerometer = null;
            accLogger = null;
        }

        if (accessibilityServiceStatusListener != null) {
            accessibilityServiceStatusListener.unlisten();
            accessibilityServiceStatusListener = null;
        }

        if (powerSaveListener != null) {
            powerSaveListener.unlisten();
            powerSaveListener = null;
        }

        // The warning sound is stopped after all watchers are unregistered, so no callback can
        // restart it once PTI is off.
        stopWarningSound();

        // This mirrors the start path in onSosDetected: broadcast with the accessibility option
        // on, local beacon otherwise.
        if (LoneWorkerParameters.getInstance().getAccessibilityService()) {
            Intent intent = new Intent("com.miverel.esafemepro.STOP_SOUND_BEACON");
            sendBroadcast(intent);
        } else {
            if (soundBeacon != null) {
                soundBeacon.stop();
                soundBeacon = null;
            }
        }

    }

    @Override
    public void onSosDetected(Sos source) {
        Log.i(TAG, "SOS " + source + " is detected");

        // ignore a screen SOS during a call when screen SOS is disabled during calls
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The call-state check runs before any alarm work, so an ignored screen SOS leaves no
        // sound, vibration, event or alarm mode behind.
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
            if (source == Sos.SCREEN && !LoneWorkerParameters.getInstance().getScreenSosEnableDuringCall()) {
                return;
            }
        }

        // SHAKE and CARDIAC always go through the prealarm. SCREEN and ESAFEME_SOS do so only when
        // their own prealarm setting is on. Every other case raises the alarm at once in the else
        // branch.
        if (source == Sos.SHAKE || (source == Sos.SCREEN && LoneWorkerParameters.getInstance().getScreenSosPrealarm()) || source == Sos.CARDIAC || (source == Sos.ESAFEME_SOS && LoneWorkerParameters.getInstance().getEsafemeSosPrealarm())) {
            startPrealarmSos(source);
        } else {
            if (LoneWorkerParameters.getInstance(getApplicationContext()).getSoundBeaconEnable()) {
                // With the accessibility option on, the sound beacon is started by broadcast
                // instead of the local SoundBeacon. onPtiStopped uses the same test to choose how
                // to stop it.
                if (LoneWorkerParameters.getInstance().getAccessibilityService()) {
                    Intent intent = new Intent("com.miverel.esafemepro.START_SOUND_BEACON");
                    intent.putExtra("id", RawSoundFiles.get(LoneWorkerParameters.getInstance(getApplicationContext()).geSoundBeaconSound()));
                    sendBroadcast(intent);
                } else {
                    // The local beacon is created once and reused. onPtiStopped releases it.
                    if (soundBeacon == null) {
                        soundBeacon = new SoundBeacon(this);
                    }
                    soundBeacon.start(RawSoundFiles.get(LoneWorkerParameters.getInstance(getApplicationContext()).geSoundBeaconSound()));
                }

            }

            // A screen SOS vibrates only when its own vibrator setting is on. All other sources
            // always vibrate.
            if (source == Sos.SCREEN) {
                if (LoneWorkerParameters.getInstance().getScreenSosVibrator()) {
                    vibrate(1500);
                }
            } else {
                vibrate(1500);
            }

            // Either setting is enough to enter alarm mode. A non-empty alarm phone number starts
            // it even when the alarm is disabled. Nothing starts if the PTI controller has not
            // been set.
            if (LoneWorkerParameters.getInstance(getApplicationContext()).getAlarmEnable() || !LoneWorkerParameters.getInstance(getApplicationContext()).getAlarmPhoneNumber().equals("")) {
                if (ptiController != null) {
                    ptiController.startModeAlarmSos();
                }
            }

            if (!TextUtils.isEmpty(LoneWorkerParameters.getInstance(getApplicationContext()).getSosAlarmText())) {
                Toast.makeText(getApplicationContext(), LoneWorkerParameters.getInstance(getApplicationContext()).getSosAlarmText(), Toast.LENGTH_SHORT).show();

                if (speaker != null) {
                    speaker.speak(LoneWorkerParameters.getInstance(getApplicationContext()).getSosAlarmText());
                }
            }

            // One timestamp is shared by the SOS event, the info event and ModeAlarmInfo, so all
            // three carry the same date.
            long sysDate = new Date().getTime();

            Event event = new Event(3, "".getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance()
                    .getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                    CurrentLocation.getInstance().getBearing(), "");
            event.setPriority(1);
            event.send();

            // The info event payload names the SOS source, for example "SOS=SHAKE". It is sent
            // only when that name is non-empty.
            if (!TextUtils.isEmpty(source.toString())) {
                Event infoEvent = new Event(50, ("SOS=" + source.toString()).getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance()
                        .getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(),
                        "");
                infoEvent.setPriority(1);
                infoEvent.send();
            }

            // Alarm mode records the same type code as the SOS event sent above, along with the
            // shared timestamp.
            ModeAlarmInfo.getInstance().setType(3);
            ModeAlarmInfo.getInstance().setSysDate(sysDate);
        }
    }

    /**
     * Suspends the PTI controller first, then sends the event, then shows the countdown. The same
     * flow is used for fall and immobility. Only this SOS variant adds the source name as
     * "metadata".
     */
    public void startPrealarmSos(Sos source) {
        if (ptiController != null) {
            ptiController.startSuspend();
        }

        new Event(38, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(),
                (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                CurrentLocation.getInstance().getBearing(), "").send();

        Bundle bundle = new Bundle();
        bundle.putString("title_text", getResources().getString(R.string.sos_detected));
        bundle.putString("message_text", getResources().getString(R.string.alert_in));
        bundle.putString("slider1_text", getResources().getString(R.string.cancel));
        bundle.putBoolean("show_circle_progress", true);

        //timeout
        bundle.putInt("timeout", LoneWorkerParameters.getInstance(this).getPrealarmDuration());
        //volume
        bundle.putInt("volume", LoneWorkerParameters.getInstance(this).getPrealarmVolume());
        //sound
        if (LoneWorkerParameters.getInstance(this).getPrealarmSound() > 0) { // 0 default sound
            bundle.putInt("sound", RawSoundFiles.get(LoneWorkerParameters.getInstance(this).getPrealarmSound()));
        }

        //vibrator
        bundle.putBoolean("vibrator", LoneWorkerParameters.getInstance(this).getPrealarmVibrator());

        //flash_camera
        bundle.putBoolean("flash_camera", LoneWorkerParameters.getInstance(this).getPrealarmFlash());

        //flash_screen
        bundle.putBoolean("flash_screen", true);

        // Each prealarm kind passes its own message timeout: SOS 4, fall 6, immobility 8.
        bundle.putInt("msg_timeout", 4);
        bundle.putString("metadata", source.toString());

        // With the accessibility option on, the prealarm is requested by broadcast. Otherwise the
        // activity is opened directly.
        if (LoneWorkerParameters.getInstance().getAccessibilityService()) {
            Intent intent = new Intent("com.miverel.esafemepro.START_PREALARM");
            intent.putExtras(bundle);
            sendBroadcast(intent);
        } else {
            Intent intent = new Intent(this, PrealarmActivity.class);
            intent.putExtras(bundle);
            // A Service has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Same prealarm flow as startPrealarmSos, with its own event code, title and message timeout,
     * and no metadata.
     */
    @Override
    public void onFallDetected() {
        Log.i(TAG, "Fall is detected");

        if (ptiController != null) {
            ptiController.startSuspend();
        }

        new Event(39, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(),
                (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                CurrentLocation.getInstance().getBearing(), "").send();

        Bundle bundle = new Bundle();
        bundle.putString("title_text", getResources().getString(R.string.fall_detected));
        bundle.putString("message_text", getResources().getString(R.string.alert_in));
        bundle.putString("slider1_text", getResources().getString(R.string.cancel));
        bundle.putBoolean("show_circle_progress", true);

        //timeout
        bundle.putInt("timeout", LoneWorkerParameters.getInstance(this).getPrealarmDuration());
        //volume
        bundle.putInt("volume", LoneWorkerParameters.getInstance(this).getPrealarmVolume());
        //sound
        if (LoneWorkerParameters.getInstance(this).getPrealarmSound() > 0) { // 0 default sound
            bundle.putInt("sound", RawSoundFiles.get(LoneWorkerParameters.getInstance(this).getPrealarmSound()));
        }

        //vibrator
        bundle.putBoolean("vibrator", LoneWorkerParameters.getInstance(this).getPrealarmVibrator());

        //flash_camera
        bundle.putBoolean("flash_camera", LoneWorkerParameters.getInstance(this).getPrealarmFlash());

        //flash_screen
        bundle.putBoolean("flash_screen", true);

        bundle.putInt("msg_timeout", 6);

        if (LoneWorkerParameters.getInstance().getAccessibilityService()) {
            Intent intent = new Intent("com.miverel.esafemepro.START_PREALARM");
            intent.putExtras(bundle);
            sendBroadcast(intent);
        } else {
            Intent intent = new Intent(this, PrealarmActivity.class);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Same prealarm flow as onFallDetected, with its own event code, title and message timeout.
     */
    @Override
    public void onImmobilityDetected() {
        Log.i(TAG, "Immobility is detected");

        if (ptiController != null) {
            ptiController.startSuspend();
        }

        new Event(40, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(),
                (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                CurrentLocation.getInstance().getBearing(), "").send();

        Bundle bundle = new Bundle();
        bundle.putString("title_text", getResources().getString(R.string.immobility_detected));
        bundle.putString("message_text", getResources().getString(R.string.alert_in));
        bundle.putString("slider1_text", getResources().getString(R.string.cancel));
        bundle.putBoolean("show_circle_progress", true);

        //timeout
        bundle.putInt("timeout", LoneWorkerParameters.getInstance(this).getPrealarmDuration());
        //volume
        bundle.putInt("volume", LoneWorkerParameters.getInstance(this).getPrealarmVolume());
        //sound
        if (LoneWorkerParameters.getInstance(this).getPrealarmSound() > 0) { // 0 default sound
            bundle.putInt("sound", RawSoundFiles.get(LoneWorkerParameters.getInstance(this).getPrealarmSound()));
        }

        //vibrator
        bundle.putBoolean("vibrator", LoneWorkerParameters.getInstance(this).getPrealarmVibrator());

        //flash_camera
        bundle.putBoolean("flash_camera", LoneWorkerParameters.getInstance(this).getPrealarmFlash());

        //flash_screen
        bundle.putBoolean("flash_screen", true);

        bundle.putInt("msg_timeout", 8);

        if (LoneWorkerParameters.getInstance().getAccessibilityService()) {
            Intent intent = new Intent("com.miverel.esafemepro.START_PREALARM");
            intent.putExtras(bundle);
            sendBroadcast(intent);
        } else {
            Intent intent = new Intent(this, PrealarmActivity.class);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onMedallionLowBat() {
        Log.i(TAG, "Medallion low battery is detected");

        new Event(32, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(),
                (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                CurrentLocation.getInstance().getBearing(), "").send();
    }

    @Override
    public void onMedallionConnected() {
        // Reconnection only stops the warning sound. The notification shown at disconnection is
        // not withdrawn here.
        stopWarningSound();
    }

    /**
     * Disconnection raises a full-screen warning, tells bound clients and starts the warning
     * sound. onMedallionConnected stops the sound.
     */
    @Override
    public void onMedallionDisconnected() {
        Log.i(TAG, "Medallion is disconnected");

        WarningNotification notification = new WarningNotification();
        notification.showNotificationWithFullScreenIntent(
                this,
                getResources().getString(R.string.warning),
                getResources().getString(R.string.medallion_disconnected) + " !"
        );
        sendMessage2Clients(64, 0, 0, null);

        startWarningSound();
    }

    @Override
    public void onESafeMeTimerStarted() {
        Log.i(TAG, "Timer from eSafeMe TIMER is started");

        new Event(35, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(),
                (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                CurrentLocation.getInstance().getBearing(), "").send();
    }
}
