package com.miverel.esafemepro.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import com.google.firebase.messaging.FirebaseMessaging;
import com.miverel.esafemepro.activities.FinishedAlarmActivity;
import com.miverel.esafemepro.activities.MenuActivity;
import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.database.PushAlarmHandler;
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
import com.miverel.esafemepro.models.MdmParameters;
import com.miverel.esafemepro.models.MenuParameters;
import com.miverel.esafemepro.models.ProParameters;
import com.miverel.esafemepro.models.ScalesParameters;
import com.miverel.esafemepro.network.MqttHelper;
import com.miverel.esafemepro.pti.PtiController;
import com.miverel.esafemepro.pti.SoundBeacon;
import com.miverel.esafemepro.receivers.PackageReceiver;
import com.miverel.esafemepro.receivers.ShutdownReceiver;
import com.miverel.esafemepro.utils.AccessibilityServiceStatusListener;
import com.miverel.esafemepro.utils.Alarm;
import com.miverel.esafemepro.utils.DataConnectionListener;
import com.miverel.esafemepro.utils.FileLogger;
import com.miverel.esafemepro.utils.Log;
import com.miverel.esafemepro.utils.Notification;
import com.miverel.esafemepro.utils.PackageUtil;
import com.miverel.esafemepro.utils.PowerSaveListener;
import com.miverel.esafemepro.utils.SettingsManageable;
import com.miverel.esafemepro.utils.Speaker;
import com.miverel.esafemepro.utils.WarningSound;
import com.miverel.pti.battery.BatteryListener;
import com.miverel.pti.battery.BatteryMonitor;
import com.miverel.pti.common.Accelerometer;
import com.miverel.pti.tracker.Tracker;
import com.miverel.pti.tracker.TrackerListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

    private static final String TAG = MainService.class.getSimpleName();

    public static final String ACTION_FORMS = "com.miverel.esafemepro.FORMS";

    static {
        System.loadLibrary("keys");
    }

    private static final String ACTION_ALARM_MANAGE_EVENT = "com.miverel.esafemepro.ALARM_MANAGE_EVENT";
    private static final String ACTION_ALARM_TEST = "com.miverel.esafemepro.ALARM_TEST";
    private static final String ACTION_ALARM_CHECK_PUSH_TOKEN = "com.miverel.esafemepro.ALARM_CHECK_PUSHTOKEN";
    private static final String ACTION_ALARM_CHECK_PUSH_ALARMS = "com.miverel.esafemepro.ALARM_CHECK_PUSH_ALARMS";

    public static final String ACTION_PICTURE = "com.miverel.esafemepro.PICTURE";
    public static final String ACTION_TEXT = "com.miverel.esafemepro.TEXT";
    public static final String ACTION_ADDRESS = "com.miverel.esafemepro.ADDRESS";
    public static final String ACTION_GUARD = "com.miverel.esafemepro.GUARD";

    public static final String ACTION_MENU_TEST = "com.miverel.esafeme.menu.TEST";
    public static final String ACTION_MENU_BP1 = "com.miverel.esafeme.menu.BP1";
    public static final String ACTION_MENU_BP2 = "com.miverel.esafeme.menu.BP2";
    public static final String ACTION_MENU_BP3 = "com.miverel.esafeme.menu.BP3";
    public static final String ACTION_MENU_BP4 = "com.miverel.esafeme.menu.BP4";
    public static final String ACTION_MENU_BP5 = "com.miverel.esafeme.menu.BP5";

    public static final String ACTION_MESSENGER_CANCEL_NOTIFS = "com.miverel.esafeme.messenger.CANCEL_NOTIFS";

    public static final String ACTION_TAG_DETECTED = "com.miverel.esafemepro.TAG_DETECTED";

    public static final String ACTION_PUSH_SYNCHRO = "com.miverel.esafemepro.PUSH_SYNCHRO";
    public static final String ACTION_PUSH_ALARM = "com.miverel.esafemepro.PUSH_ALARM";
    public static final String ACTION_PUSH_INDOOR = "com.miverel.esafemepro.PUSH_INDOOR";
    public static final String ACTION_PUSH_OUTDOOR = "com.miverel.esafemepro.PUSH_OUTDOOR";
    public static final String ACTION_PUSH_STOP_MODE_ALARM_REMOTE = "com.miverel.esafemepro.PUSH_STOP_MODE_ALARM_REMOTE";

    public static final int STATUS_INDOOR = 1;
    public static final int STATUS_OUTDOOR = 0;
    public static final int STATUS_UNKNOWN = -1;


    private static long startingDate;

    public static long getStartingDate() {
        return startingDate;
    }

    private final Messenger messenger = new Messenger(new Handler(new IncomingHandlerCallback()));
    private ArrayList<Messenger> clients = new ArrayList<>();
    private int indoorOutdoorStatus = Preferences.getIndoorOutdoorState();

    private CountDownTimer timerIndoorOutdoor;

    private Notification notifUnlock;

    private Accelerometer accelerometer = null;
    private BatteryMonitor batteryMonitor = null;
    private LocationManager locationManager = null;
    private Tracker tracker = null;
    private PtiController ptiController = null;
    private SoundBeacon soundBeacon = null;
    private Speaker speaker = null;
    private TagDetector tagDetector = null;
    private NotificationsMonitor notifsMonitor = null;
    private WarningSound warningSound = null;
    private BeaconLocationManager beaconLocationManager = null;
    private Beacon nearestBeacon = null;
    private FileLogger accLogger = null;
    private WifiDetector wifiDetector = null;

    private Alarm alarmManageEvent = null;
    private Alarm alarmTest = null;
    private Alarm alarmCheckPushAlarms = null;

    private boolean lowBat = false;
    private String wifiBssid = "";

    private CountDownTimer timerScanApplication;
    private AccessibilityServiceStatusListener accessibilityServiceStatusListener;

    private ShutdownReceiver shutdownReceiver;
    private PluginReceiver pluginReceiver;
    private PackageReceiver packageReceiver;
    private PushReceiver pushReceiver;
    private ScreenOnReceiver screenOnReceiver;
    private PowerSaveListener powerSaveListener;

    private DataConnectionListener dataConnectionListener;

    private PushAlarmHandlerReceiver pushAlarmHandlerReceiver;

    private final IBinder binder = new LocalBinder();

    private int timer = 0;
    private boolean playServicesAvailable = true;

    public static Handler hReinitGps;
    public boolean bReinitGpsRunning = false;

    private MqttHelper mqttHelper;
    private CountDownTimer timerPingMqtt;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");

        Preferences.setPermissionsOk(true);
        Preferences.setTimeoutSplashScreen(1000);
        Preferences.setStartServiceAtBoot(true);

        ForegroundNotificationManager.getInstance().start(this, 1);
        if (LoneWorkerParameters.getInstance(this).getLocationIndoorOutdoorFeedbackEnable()) {
            ForegroundNotificationManager.getInstance().indoor();
        }

        init();
        sendInitEvents();

        MenuParameters.getInstance().load();

        ProParameters.getInstance().addListener(this);
        ProParameters.getInstance().load();

        LoneWorkerParameters.getInstance().addListener(this);
        LoneWorkerParameters.getInstance().load();

        MdmParameters.getInstance().addListener(this);
        MdmParameters.getInstance().load();

        ScalesParameters.getInstance().load();

        checkPushToken();
        // PTI status after boot: 0 = off, 1 = on, 2 = unchanged
        if (ProParameters.getInstance(this).getOthersPtiStatusAfterBoot() == 0) {
            Preferences.setPtiStatus(false);
        } else if (ProParameters.getInstance(this).getOthersPtiStatusAfterBoot() == 1) {
            startPti();
        } else if (ProParameters.getInstance(this).getOthersPtiStatusAfterBoot() == 2) {
            if (Preferences.getPtiStatus())
                startPti();

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand with startId " + startId + ": " + intent);

        if (ptiController != null && LoneWorkerParameters.getInstance().getAlarmFinishedAlarmScreen() && ptiController.isModeAlarm()) {
            Intent launchIntent = new Intent(this, FinishedAlarmActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
        } else {
            Intent launchIntent = new Intent(this, MenuActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        cancelAlarms();
        unregisterReceivers();

        if (notifUnlock != null)
            notifUnlock.cancel();

        ForegroundNotificationManager.getInstance().stop();

        if (ProParameters.getInstance(this).getOthersPtiStatusAfterBoot() == 0)
            Preferences.setPtiStatus(false);

        stopPti();

        if (beaconLocationManager != null) {
            beaconLocationManager.removeListener(this);
            beaconLocationManager.stop();
            beaconLocationManager = null;

        }

        ComProtocolManager.getInstance().stop();
        ComProtocolManager.getInstance().removeListener(this);

        if (speaker != null)
            speaker.destroy();

        if (mqttHelper != null)
            mqttHelper.disconnect();

        Preferences.setIndoorOutdoorState(STATUS_UNKNOWN);
    }

    private void init() {
        Log.i(TAG, "init()");

        dataConnectionListener = new DataConnectionListener(this);
        dataConnectionListener.addListener(this);

        ComProtocolManager.getInstance().addListener(this);

        speaker = new Speaker(this);
        speaker.allow(true);

        notifsMonitor = new NotificationsMonitor(this, this);
        notifsMonitor.start();

        registerReceivers();

        hReinitGps = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ReinitGPS();
            }
        };
    }

    private void registerReceivers() {

        if (packageReceiver == null) {
            packageReceiver = new PackageReceiver();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            intentFilter.addDataScheme("package");
            registerReceiver(packageReceiver, intentFilter);
        }

        if (shutdownReceiver == null) {
            shutdownReceiver = new ShutdownReceiver();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
            registerReceiver(shutdownReceiver, intentFilter);
        }

        if (pluginReceiver == null) {
            pluginReceiver = new PluginReceiver();
            IntentFilter intentFilter = new IntentFilter(ACTION_PICTURE);
            intentFilter.addAction(ACTION_TEXT);
            intentFilter.addAction(ACTION_ADDRESS);
            intentFilter.addAction(ACTION_GUARD);
            intentFilter.addAction(ACTION_FORMS);
            intentFilter.addAction(ACTION_MENU_TEST);
            intentFilter.addAction(ACTION_MENU_BP1);
            intentFilter.addAction(ACTION_MENU_BP2);
            intentFilter.addAction(ACTION_MENU_BP3);
            intentFilter.addAction(ACTION_MENU_BP4);
            intentFilter.addAction(ACTION_MENU_BP5);
            intentFilter.addAction(ACTION_MESSENGER_CANCEL_NOTIFS);
            registerReceiver(pluginReceiver, intentFilter);
        }

        if (pushReceiver == null) {
            pushReceiver = new PushReceiver();
            IntentFilter intentFilter = new IntentFilter("com.miverel.esafemepro.PUSH_TOKEN");
            intentFilter.addAction(ACTION_PUSH_SYNCHRO);
            intentFilter.addAction(ACTION_PUSH_ALARM);
            intentFilter.addAction(ACTION_PUSH_INDOOR);
            intentFilter.addAction(ACTION_PUSH_OUTDOOR);
            intentFilter.addAction(ACTION_PUSH_STOP_MODE_ALARM_REMOTE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(pushReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(pushReceiver, intentFilter);
            }
        }

        if (screenOnReceiver == null) {
            screenOnReceiver = new ScreenOnReceiver();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            registerReceiver(screenOnReceiver, intentFilter);
        }

        if (pushAlarmHandlerReceiver == null) {
            pushAlarmHandlerReceiver = new PushAlarmHandlerReceiver(new Handler());
            pushAlarmHandlerReceiver.setListener(this);
        }
        PushAlarmHandler.loadPushAlarm(this, pushAlarmHandlerReceiver);

    }

    private void unregisterReceivers() {

        if (shutdownReceiver != null) {
            unregisterReceiver(shutdownReceiver);
            shutdownReceiver = null;
        }

        if (pluginReceiver != null) {
            unregisterReceiver(pluginReceiver);
            pluginReceiver = null;
        }

        if (pushReceiver != null) {
            unregisterReceiver(pushReceiver);
            pushReceiver = null;
        }

        if (screenOnReceiver != null) {
            unregisterReceiver(screenOnReceiver);
            screenOnReceiver = null;
        }

        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }

        if (pushAlarmHandlerReceiver != null) {
            pushAlarmHandlerReceiver = null;
        }

    }

    private void cancelAlarms() {
        if (timerScanApplication != null)
            timerScanApplication.cancel();

        if (alarmTest != null) {
            alarmTest.cancel(this);
            alarmTest = null;
        }
    }

    private void sendInitEvents() {

        new Event(50, ("MODEL=" + Build.MODEL.replace(' ', '_') + " " + Build.VERSION.RELEASE).getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(),
                (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(),
                CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "").send();

        if (Preferences.isLaunchFromBootCompleted()) {
            Preferences.setLaunchFromBootCompleted(false);
            new Event(33, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(),
                    (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(),
                    CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "").send();
        }

        if (Preferences.isFirstTimeLaunch()) {
            Preferences.setFirstTimeLaunch(false);
            new Event(19, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(),
                    (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(),
                    CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "").send();
        }

        App.setInstalledApps(PackageUtil.getInstalledApps(this));
        new Event(50, ("APPLIALL=" + App.getInstalledApps()).getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(),
                (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(),
                CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "").send();

        if (!Preferences.getToken().isEmpty()) {
            new Event(50, ("TOKEN=" + Preferences.getToken()).getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(),
                    (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(),
                    CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "").send();
        }
    }

    private void checkPushToken() {
        if (Preferences.getToken().isEmpty())
            return;

        JSONObject jsonObjectData = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(Preferences.getToken());
            jsonObjectData.put("registration_ids", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Ask Firebase whether the stored push token is still registered
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody bodyReq = RequestBody.create(JSON, jsonObjectData.toString());
        Request request = new Request.Builder()
                .url("https://fcm.googleapis.com/fcm/send")
                .header("Authorization", "key=" + getApiKey())
                .post(bodyReq)
                .build();

        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                Log.i(TAG, "Fail to send request for checking push token !");
                Alarm alarmSefaPro = new Alarm((context, intent) -> {
                    Log.i(TAG, "Alarm for checking push token is triggered");
                    checkPushToken();
                });
                alarmSefaPro.start(MainService.this, 2 * 60 * 1000L, ACTION_ALARM_CHECK_PUSH_TOKEN);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonArray = new JSONObject(responseBody);
                        if (jsonArray.getString("success").equals("1")) {
                            Log.i(TAG, "Push token is registered");
                        } else {
                            Log.i(TAG, "Push token is not registered ! Creates a new one.");
                            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> FirebaseMessaging.getInstance().getToken()
                                    .addOnCompleteListener(task1 -> {
                                        android.util.Log.i(TAG, "Refreshed token");
                                        Preferences.setToken(task1.getResult());
                                        Intent intent = new Intent("com.miverel.esafemepro.PUSH_TOKEN");
                                        sendBroadcast(intent);
                                    }));
                        }
                    } catch (JSONException jsonException) {
                    }

                } else {
                    Log.i(TAG, "Fail to send request for checking push token !");
                    Alarm alarmSefaPro = new Alarm((context, intent) -> {
                        Log.i(TAG, "Alarm for checking push token is triggered");
                        checkPushToken();
                    });
                    alarmSefaPro.start(MainService.this, 2 * 60 * 1000L, ACTION_ALARM_CHECK_PUSH_TOKEN);
                }
                response.close();
            }
        });
    }

    public class LocalBinder extends Binder {
        public MainService getService() {
            return MainService.this;
        }
    }
}
