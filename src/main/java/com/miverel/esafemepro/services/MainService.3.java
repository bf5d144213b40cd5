package com.miverel.esafemepro.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.Toast;
import com.miverel.esafemepro.R;
import com.miverel.esafemepro.activities.AlertDialogActivity;
import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.database.PushAlarmHandlerReceiver;
import com.miverel.esafemepro.managers.ComProtocolManager;
import com.miverel.esafemepro.managers.DPManager;
import com.miverel.esafemepro.managers.ForegroundNotificationManager;
import com.miverel.esafemepro.managers.NotificationsMonitor;
import com.miverel.esafemepro.managers.SMSManager;
import com.miverel.esafemepro.managers.TagDetector;
import com.miverel.esafemepro.managers.indoor.BeaconLocationManager;
import com.miverel.esafemepro.managers.indoor.WifiDetector;
import com.miverel.esafemepro.managers.location.LocationManager;
import com.miverel.esafemepro.managers.location.LocationManagerFrmk;
import com.miverel.esafemepro.managers.location.LocationManagerGms;
import com.miverel.esafemepro.models.CurrentLocation;
import com.miverel.esafemepro.models.Event;
import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.models.MdmParameters;
import com.miverel.esafemepro.models.ProParameters;
import com.miverel.esafemepro.models.TimerParameters;
import com.miverel.esafemepro.network.MqttHelper;
import com.miverel.esafemepro.pti.PtiController;
import com.miverel.esafemepro.utils.AESCrypt;
import com.miverel.esafemepro.utils.Alarm;
import com.miverel.esafemepro.utils.DataConnectionListener;
import com.miverel.esafemepro.utils.Log;
import com.miverel.esafemepro.utils.PackageUtil;
import com.miverel.esafemepro.utils.SettingsManageable;
import com.miverel.esafemepro.utils.TonePlayer;
import com.miverel.esafemepro.utils.WarningNotification;
import com.miverel.pti.battery.BatteryListener;
import com.miverel.pti.battery.BatteryMonitor;
import com.miverel.pti.tracker.Tracker;
import com.miverel.pti.tracker.TrackerListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;

public class MainService extends Service implements ComProtocolManager.IComProtocolManagerListener, SMSManager.ISMSListener, TagDetector.ITagListener, LocationManager.ILocationListener, NotificationsMonitor.INotificationsMonitorListener, BatteryListener, TrackerListener, PtiController.IPtiListener, BeaconLocationManager.IBeaconLocationListener, WifiDetector.IWifiListener, SettingsManageable.ISettingsListener, DataConnectionListener.IDataConnectionListener, PushAlarmHandlerReceiver.Receiver, MqttCallbackExtended {
    private static final String TAG = MainService.class.getSimpleName();

    private BatteryMonitor batteryMonitor;
    private Tracker tracker;
    private LocationManager locationManager;
    private BeaconLocationManager beaconLocationManager;
    private WifiDetector wifiDetector;
    private MqttHelper mqttHelper;
    private TagDetector tagDetector;

    private Alarm alarmManageEvent = null;

    private CountDownTimer timerPingMqtt;
    private CountDownTimer timerIndoorOutdoor;
    private CountDownTimer timerScanApplication;

    private int indoorOutdoorStatus = Preferences.getIndoorOutdoorState();
    private boolean lowBat = false;
    private boolean playServicesAvailable = true;

    @Override
    public void onSettingsLoaded(Class<?> settings) {
        if(settings == ProParameters.class) {
            Log.i(TAG, "PRO settings are loaded");
            if (ProParameters.getInstance(this).getGpsEnable()) {
                if (locationManager == null) {
                    if (!Build.MODEL.startsWith("FX")) {
                        locationManager = new LocationManagerGms(this);
                    } else {
                        locationManager = new LocationManagerFrmk(this);
                    }
                    locationManager.addListener(this);
                }
                locationManager.startLocationUpdates(ProParameters.getInstance(this).getGpsTimeInterval(), ProParameters.getInstance(this).getGpsAccuracy());
            } else {
                if (locationManager != null) {
                    locationManager.stopLocationUpdates();
                    locationManager = null;
                }
            }

            if (batteryMonitor == null) {
                batteryMonitor = new BatteryMonitor(this);
                batteryMonitor.addListener(this);
            }

            if (!batteryMonitor.start(ProParameters.getInstance().getBatteryThreshold())) {
                Log.e(TAG, "Error while starting battery monitoring !");
            }

            if (ProParameters.getInstance(this).getTagEnable()) {
                if (tagDetector == null) {
                    tagDetector = new TagDetector(this);
                    tagDetector.addListener(this);
                }
                tagDetector.start();
            } else {
                if (tagDetector != null) {
                    tagDetector.stop();
                }
            }

            TimerParameters timerParameters = new TimerParameters(this);
            timerParameters.write();

            // launch repeating alarm for event management
            if (alarmManageEvent == null) {
                alarmManageEvent = new Alarm((context, intent) -> {
                    Log.i(TAG, "Alarm for event management is triggered");
                    getEventsCount();
                });
            }
            if (ProParameters.getInstance(this).getServerFailTimeInterval() < 5)
                alarmManageEvent.startRepeating(this, 0L, ProParameters.getInstance(this).getServerFailTimeInterval() * 60 * 1000, "com.miverel.esafemepro.ALARM_MANAGE_EVENT");
            else
                alarmManageEvent.startRepeating(this, 0L, ProParameters.getInstance(this).getServerFailTimeInterval() * 1000, "com.miverel.esafemepro.ALARM_MANAGE_EVENT");

            Preferences.setHyperLog(ProParameters.getInstance(this).getHyperLog());

            if (TextUtils.isEmpty(ProParameters.getInstance().getMqttServer()) || TextUtils.isEmpty(ProParameters.getInstance().getMqttUser())) {
                if (mqttHelper != null) {
                    mqttHelper.disconnect();
                    mqttHelper = null;
                }
                if (timerPingMqtt != null) {
                    timerPingMqtt.cancel();
                    timerPingMqtt = null;
                }
            } else {
                if (mqttHelper == null) {
                    mqttHelper = new MqttHelper(this);
                    mqttHelper.connect(ProParameters.getInstance().getMqttServer(), ProParameters.getInstance().getMqttPort(), ProParameters.getInstance().getMqttUser(), ProParameters.getInstance().getMqttPassword(), this);
                }
            }
        } else if (settings == LoneWorkerParameters.class) {
            Log.i(TAG, "LoneWorker settings are loaded");
            if (LoneWorkerParameters.getInstance().getLocationIndoorOutdoorDetectionMode() > 0 && LoneWorkerParameters.getInstance().getLocationIndoorOutdoorFeedbackEnable()) {
                if (indoorOutdoorStatus == 1) {
                    ForegroundNotificationManager.getInstance().indoor();
                    sendMessage2Clients(30, 0, 0, null);
                } else if (indoorOutdoorStatus == 0) {
                    ForegroundNotificationManager.getInstance().outdoor();
                    sendMessage2Clients(31, 0, 0, null);
                } else if (indoorOutdoorStatus == -1) {
                    ForegroundNotificationManager.getInstance().unknown();
                    sendMessage2Clients(35, 0, 0, null);
                }
            } else {
                ForegroundNotificationManager.getInstance().clear();
                sendMessage2Clients(29, 0, 0, null);
            }

            if (timerIndoorOutdoor != null) {
                timerIndoorOutdoor.cancel();
            }
            if (LoneWorkerParameters.getInstance().getLocationIndoorOutdoorDetectionMode() == 0) {
                indoorOutdoorStatus = -1;
                Preferences.setIndoorOutdoorState(indoorOutdoorStatus);
            } else if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorDetectionMode() == 2) {
                if (indoorOutdoorStatus == -1) {
                    // Remind every 30 seconds while the indoor/outdoor status is unknown
                    timerIndoorOutdoor = new CountDownTimer(30000, 30000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            if(indoorOutdoorStatus == -1) {
                                Intent intent = new Intent(MainService.this, AlertDialogActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("title", getResources().getString(R.string.warning));
                                bundle.putString("message", getResources().getString(R.string.indoor_outdoor_status_unknown) + ". " + getResources().getString(R.string.indicate_indoor_outdoor) + ".");
                                bundle.putString("button_positive", "OK");
                                bundle.putInt("msg_button_positive", 36);
                                intent.putExtras(bundle);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                TonePlayer.play(87);
                                start();
                            } else {
                                timerIndoorOutdoor.cancel();
                            }
                        }
                    };
                    timerIndoorOutdoor.start();
                }
            } else if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorDetectionMode() == 3) {
                if (indoorOutdoorStatus == -1) {
                    // Warn once after 30 seconds if no beacon was detected
                    timerIndoorOutdoor = new CountDownTimer(30000, 30000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            if(indoorOutdoorStatus == -1) {
                                Intent intent = new Intent(MainService.this, AlertDialogActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("title", getResources().getString(R.string.warning));
                                bundle.putString("message", getResources().getString(R.string.no_beacon_detected) + ". " + getResources().getString(R.string.get_close_beacon) + ".");
                                bundle.putString("button_positive", "OK");
                                intent.putExtras(bundle);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }
                    };
                    timerIndoorOutdoor.start();
                }
            }

            if (LoneWorkerParameters.getInstance().getIndoorBeaconEnable()) {
                if (beaconLocationManager == null) {
                    beaconLocationManager = new BeaconLocationManager(this);
                    beaconLocationManager.addListener(this);
                }

                beaconLocationManager.start(500, LoneWorkerParameters.getInstance().getIndoorBeaconRssiThreshold(),
                        LoneWorkerParameters.getInstance().getIndoorBeaconRssiAverage(), LoneWorkerParameters.getInstance().getIndoorBeaconTimeout());
            } else {
                if (beaconLocationManager != null) {
                    beaconLocationManager.removeListener(this);
                    beaconLocationManager.stop();
                    beaconLocationManager = null;
                }
            }

            if (LoneWorkerParameters.getInstance().getIndoorScanInterval() > 0) {
                if (wifiDetector == null) {
                    wifiDetector = new WifiDetector(this);
                    wifiDetector.addListener(this);
                }

                wifiDetector.start(LoneWorkerParameters.getInstance().getIndoorScanInterval(), LoneWorkerParameters.getInstance().getIndoorFilters());
            } else {
                if (wifiDetector != null) {
                    wifiDetector.stop();
                    wifiDetector.removeListener(this);
                    wifiDetector = null;
                }
            }

            if (!LoneWorkerParameters.getInstance().getLocationEnable() || (LoneWorkerParameters.getInstance().getLocationTimeInterval() <= 0 && LoneWorkerParameters.getInstance().getLocationDistanceInterval() <= 0)) {
                if (tracker != null) {
                    tracker.stop();
                    tracker.removeListener(this);
                    tracker = null;
                }
            } else {
                if (tracker == null) {
                    tracker = new Tracker();
                    tracker.addListener(this);
                }
                if (!tracker.start(LoneWorkerParameters.getInstance().getLocationTimeInterval())) {
                    Log.e(TAG, "Error while starting tracking !");
                }
            }

            Preferences.setAccessibilityService(LoneWorkerParameters.getInstance().getAccessibilityService());
        } else if (settings == MdmParameters.class) {
            Log.i(TAG, "MDM settings are loaded");
            // start scan application
            if (!TextUtils.isEmpty(MdmParameters.getInstance().getBlockedPackages())) {
                if (timerScanApplication != null) {
                    timerScanApplication.cancel();
                }

                timerScanApplication = new CountDownTimer(Long.MAX_VALUE, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        Log.i(TAG, "Timer for applications scan is triggered");
                        // Check if a blocked application is in foreground
                        String packageName = PackageUtil.getForegroundTaskPackageName(MainService.this);
                        if (packageName.isEmpty()) {
                            return;
                        }

                        PackageInfo packageInfo = null;
                        try {
                            packageInfo = getPackageManager().getPackageInfo(packageName, 0);
                            String[] blockedPackages = MdmParameters.getInstance().getBlockedPackages().split(",");
                            for (String blockedPackage : blockedPackages) {
                                if (blockedPackage.equals(packageInfo.packageName)) {
                                    Intent intent = new Intent(Intent.ACTION_MAIN);
                                    intent.addCategory(Intent.CATEGORY_HOME);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(intent);

                                    Toast.makeText(MainService.this, R.string.application_not_authorized, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        start();
                    }
                };
                timerScanApplication.start();
            } else {
                if (timerScanApplication != null) {
                    timerScanApplication.cancel();
                }
            }

            if (!TextUtils.isEmpty(MdmParameters.getInstance().getPassword())) {
                DPManager.get(this).unlock();
                DPManager.get(this).setPassword(MdmParameters.getInstance().getPassword());
            }
        }
    }

    @Override
    public void onDataReceived(String data) {
        CommandParserGprs(data);
    }

    @Override
    public void onNotificationsOffDetected() {
        Log.i(TAG, "notifications off from PRO is detected");
        new Event(46, getPackageName().getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "").send();
    }

    @Override
    public void onBatteryLow() {
        Log.i(TAG, "battery is low");
        ForegroundNotificationManager.getInstance().batteryLow();
        sendMessage2Clients(17, 0, 0, null);
        lowBat = true;
        new Event(13, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "").send();
    }

    @Override
    public void onBatteryFull() {
        Log.i(TAG, "battery is full");
        new Event(14, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "").send();
    }

    @Override
    public void onPowerConnected() {
        Log.i(TAG, "Power is connected");
        ForegroundNotificationManager.getInstance().powerOn();
        sendMessage2Clients(18, 0, 0, null);
        lowBat = false;
        new Event(15, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "").send();
    }

    @Override
    public void onPowerDisconnected() {
        Log.i(TAG, "Power is disconnected");
        new Event(16, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "").send();
    }

    @Override
    public void onLocationUpdated(Location location) {
        if(location == null) {
            android.util.Log.d(TAG, "CurrentLocation onLocationUpdated location == null");
            return;
        }
        Log.i(TAG, "GmsPackageReceiver - new location is detected " + location.getLatitude() + ";" + location.getLongitude() + ";" + location.getTime());

        // On Titan-1 with Android 4.4.2, GPS fixes are shifted by one hour
        if(Build.MODEL.equals("Titan-1") && Build.VERSION.RELEASE.equals("4.4.2") && location.getProvider().equals("gps")) {
            location.setTime(location.getTime() + 3600 * 1000);
        }

        CurrentLocation.getInstance().set(location);
    }

    @Override
    public void onLocationProvidersEnabled() {
        new Event(17, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "").send();
        stopWarningSound();
    }

    @Override
    public void onLocationProvidersDisabled() {
        new Event(18, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "").send();
        if (ProParameters.getInstance().getGpsWarningGpsOff()) {
            new WarningNotification().showNotificationWithFullScreenIntent(this, getResources().getString(R.string.warning), getResources().getString(R.string.location_disabled) + " !");
            sendMessage2Clients(59, 0, 0, null);
            startWarningSound();
        }
    }

    @Override
    public void onPlayServicesNotAvailable() {
        playServicesAvailable = false;
        new WarningNotification().showNotificationWithFullScreenIntent(this, getResources().getString(R.string.warning), getResources().getString(R.string.error_play_services) + " !");
        sendMessage2Clients(67, 0, 0, null);
        startWarningSound();
    }

    @Override
    public void onSMSSent() {
        Log.i(TAG, "SMS is sent");
    }

    @Override
    public boolean onSMSReceived(String sender, String message) {
        Log.i(TAG, "SMS is received");
        if (!TextUtils.isEmpty(message) && message.startsWith("ESAFEME#")) {
            message = message.substring(8); // get the content of the message without ESAFEME#

            Date currentDate = new Date();
            boolean isEncrypted = false;

            // Decrypt message
            String decrypted_message = message;
            // minutes truncated to the tens
            String min = String.format("%02d", Math.round(Integer.parseInt(new SimpleDateFormat("m").format(currentDate.getTime())) / 10) * 10);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String date = sdf.format(currentDate.getTime());
            try {
                AESCrypt aes = new AESCrypt("neo" + Preferences.getRegistrationId() + "safe" + date + min);
                String result = aes.decrypt(message);
                isEncrypted = true;
                decrypted_message = result;
            } catch (Exception e) {
                e.printStackTrace();
            }
            int i;
            // parse each '#' separated command
            while (!decrypted_message.equals("")) {
                String remaining_message = "";
                i = decrypted_message.indexOf('#');
                if (i != -1) {
                    String temp_message = decrypted_message.substring(0, i);
                    remaining_message = decrypted_message.substring(i + 1);
                    decrypted_message = temp_message;
                }
                CommandParserSms(decrypted_message, isEncrypted);
                decrypted_message = remaining_message;
            }
            return true;
        }
        return false;
    }
}
