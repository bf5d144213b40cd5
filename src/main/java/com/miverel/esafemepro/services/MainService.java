package com.miverel.esafemepro.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64InputStream;
import android.widget.Toast;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.miverel.esafemepro.R;
import com.miverel.esafemepro.activities.AlertDialogActivity;
import com.miverel.esafemepro.activities.FinishedAlarmActivity;
import com.miverel.esafemepro.activities.MenuActivity;
import com.miverel.esafemepro.activities.PrealarmActivity;
import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.app.Constant;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.database.EventHandler;
import com.miverel.esafemepro.database.PushAlarmHandler;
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
import com.miverel.esafemepro.models.Beacon;
import com.miverel.esafemepro.models.CurrentLocation;
import com.miverel.esafemepro.models.Event;
import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.models.MdmParameters;
import com.miverel.esafemepro.models.MenuParameters;
import com.miverel.esafemepro.models.ModeAlarmInfo;
import com.miverel.esafemepro.models.ProParameters;
import com.miverel.esafemepro.models.PushAlarm;
import com.miverel.esafemepro.models.RawSoundFiles;
import com.miverel.esafemepro.models.ScalesParameters;
import com.miverel.esafemepro.models.TimerParameters;
import com.miverel.esafemepro.network.MqttHelper;
import com.miverel.esafemepro.network.RemoteMessageParser;
import com.miverel.esafemepro.pti.PtiController;
import com.miverel.esafemepro.pti.Sos;
import com.miverel.esafemepro.pti.SoundBeacon;
import com.miverel.esafemepro.receivers.PackageReceiver;
import com.miverel.esafemepro.receivers.ShutdownReceiver;
import com.miverel.esafemepro.utils.AESCrypt;
import com.miverel.esafemepro.utils.AccessibilityServiceStatusListener;
import com.miverel.esafemepro.utils.Alarm;
import com.miverel.esafemepro.utils.DataConnectionListener;
import com.miverel.esafemepro.utils.FileLogger;
import com.miverel.esafemepro.utils.FileUtils;
import com.miverel.esafemepro.utils.Log;
import com.miverel.esafemepro.utils.Notification;
import com.miverel.esafemepro.utils.PackageUtil;
import com.miverel.esafemepro.utils.PowerSaveListener;
import com.miverel.esafemepro.utils.SettingsManageable;
import com.miverel.esafemepro.utils.Speaker;
import com.miverel.esafemepro.utils.StringParser;
import com.miverel.esafemepro.utils.TonePlayer;
import com.miverel.esafemepro.utils.WarningNotification;
import com.miverel.esafemepro.utils.WarningSound;
import com.miverel.pti.battery.BatteryListener;
import com.miverel.pti.battery.BatteryMonitor;
import com.miverel.pti.common.Accelerometer;
import com.miverel.pti.tracker.Tracker;
import com.miverel.pti.tracker.TrackerListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central service that receives callbacks from the detectors, the PTI controller and the
 * connection managers and turns them into sent Events, broadcasts, client messages and warnings.
 * Every Event it builds takes its position fields from the CurrentLocation singleton at the moment
 * of the callback.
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

    // Constants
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

    // Attributes
    private final Messenger messenger = new Messenger(new Handler(new IncomingHandlerCallback()));
    private ArrayList<Messenger> clients = new ArrayList<>();
    // Indoor/Outdoor variables
    // 1 = indoor, 0 = outdoor
    /**
     * Read once when the service is created; case 28 replies from this value.
     */
    private int indoorOutdoorStatus = Preferences.getIndoorOutdoorState();

    private CountDownTimer timerIndoorOutdoor;

    private Notification notifUnlock;

    private Accelerometer accelerometer = null;
    private BatteryMonitor batteryMonitor = null;
    private LocationManager locationManager = null;
    private Tracker tracker = null;
    // Pti controller
    private PtiController ptiController = null;
    private SoundBeacon soundBeacon = null;
    private Speaker speaker = null;
    private SMSManager smsManager;
    private TagDetector tagDetector = null;
    private NotificationsMonitor notifsMonitor = null;
    private WarningSound warningSound = null;
    // Beacon location manager
    private BeaconLocationManager beaconLocationManager = null;
    // Indoor/Outdoor
    /**
     * Holds the last reported beacon; a callback whose UUID matches it is ignored, so clearing it
     * is what lets the same beacon be reported again.
     */
    private Beacon nearestBeacon = null;
    private FileLogger accLogger = null;
    private WifiDetector wifiDetector = null;

    private Alarm alarmManageEvent = null;
    private Alarm alarmTest = null;
    /**
     * Kept only so it can be cancelled once no push alarm is left to load.
     */
    private Alarm alarmCheckPushAlarms = null;

    // Various
    private boolean lowBat = false;
    /**
     * Empty until a BSSID is stored; MSG_GET_WIFI_BSSID replies with it as is.
     */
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

    /**
     * Remaining countdown in seconds, kept in step with what is sent to clients; 0 whenever no
     * timer runs.
     * The remaining timer value: MSG_GET_TIMER sends it as arg1, and MSG_EXIT_APP refuses to end
     * the app while it is above 0.
     */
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
        ProParameters.getInstance().removeListener(this);
        LoneWorkerParameters.getInstance().removeListener(this);
        MdmParameters.getInstance().removeListener(this);
        smsManager.stop();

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

        smsManager = new SMSManager(this, this);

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

        new Event(Event.DATA, ("MODEL=" + Build.MODEL.replace(' ', '_') + " " + Build.VERSION.RELEASE).getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(),
                (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(),
                CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "").send();

        if (Preferences.isLaunchFromBootCompleted()) {
            Preferences.setLaunchFromBootCompleted(false);
            new Event(Event.TEL_START, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(),
                    (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(),
                    CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "").send();
        }

        if (Preferences.isFirstTimeLaunch()) {
            Preferences.setFirstTimeLaunch(false);
            new Event(Event.INIT, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(),
                    (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(),
                    CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "").send();
        }

        App.setInstalledApps(PackageUtil.getInstalledApps(this));
        new Event(Event.DATA, ("APPLIALL=" + App.getInstalledApps()).getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(),
                (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(),
                CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "").send();

        if (!Preferences.getToken().isEmpty()) {
            new Event(Event.DATA, ("TOKEN=" + Preferences.getToken()).getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(),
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
                Alarm alarmCheckPushToken = new Alarm((context, intent) -> {
                    Log.i(TAG, "Alarm for checking push token is triggered");
                    checkPushToken();
                });
                alarmCheckPushToken.start(MainService.this, 2 * 60 * 1000L, ACTION_ALARM_CHECK_PUSH_TOKEN);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                if (response.isSuccessful()) {
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        if (json.getString("success").equals("1")) {
                            Log.i(TAG, "Push token is registered");
                        } else {
                            Log.i(TAG, "Push token is not registered ! Creates a new one.");
                            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> FirebaseMessaging.getInstance().getToken()
                                    .addOnCompleteListener(task1 -> {
                                        if (!task1.isSuccessful())
                                            return;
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
                    Alarm alarmCheckPushToken = new Alarm((context, intent) -> {
                        Log.i(TAG, "Alarm for checking push token is triggered");
                        checkPushToken();
                    });
                    alarmCheckPushToken.start(MainService.this, 2 * 60 * 1000L, ACTION_ALARM_CHECK_PUSH_TOKEN);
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

    private void startPti() {
        if (LoneWorkerParameters.getInstance().exists()) {
            if (ptiController == null) {
                ptiController = new PtiController(this, locationManager);
                ptiController.addListener(this);
            }
            ptiController.start();
        }
    }

    private void stopPti() {
        if (ptiController != null) {
            ptiController.stop();
            if (!ptiController.getOn()) ptiController = null;
        }
    }

    private void sendMessage2Clients(int title, int status, int status2, Object object) {
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                clients.get(i).send(Message.obtain(null, title, status, status2, object));
            } catch (final RemoteException e) {
                // The client is dead.  Remove it from the list; we are going through the list from back to front so this is safe to do inside the loop.
                clients.remove(i);
            }
        }
    }

    private void CommandParserGprs(String cmd) {
        Log.i(TAG, "analyse command GPRS : " + cmd);

        Pattern trackingPattern = Pattern.compile("TRACKING=(\\d+),(\\d+)");
        Matcher trackingMatcher;

        if (cmd.equals("OK")) {
            if (Preferences.isLockBp1()) {
                sendMessage2Clients(Constant.MSG_CLOSE_MESSAGE, 0, 0, null);
                Preferences.setLockBp1(false);
            }
            if (alarmTest != null) {
                alarmTest.cancel(this);
                alarmTest = null;
                sendMessage2Clients(Constant.MSG_SHOW_MESSAGE, 0, 0, getResources().getString(R.string.connection_success) + ".");
            }

            if (startingDate == 0) {
                Event event = new Event(Event.DATA, "GETUTCTIME".getBytes(), new Date().getTime(), 0,
                        CurrentLocation.getInstance().getTime(),
                        (float) CurrentLocation.getInstance().getLatitude(),
                        (float) CurrentLocation.getInstance().getLongitude(),
                        CurrentLocation.getInstance().getAltitude(),
                        CurrentLocation.getInstance().getSpeed(),
                        CurrentLocation.getInstance().getBearing(), "");
                event.setPriority(1);
                event.send();
            }
        } else if (cmd.startsWith("CONFIGPRO=")) {
            int comma = cmd.indexOf(',');
            if (comma != -1) {
                int size = Integer.parseInt(cmd.substring(10, comma));
                String str = cmd.substring(comma + 1, comma + 1 + size);
                if (!TextUtils.isEmpty(str)) {
                    if (FileUtils.write(getFilesDir() + "/pro.xml",
                            new Base64InputStream(new ByteArrayInputStream(str.getBytes()), 0), false)) {
                        ProParameters.getInstance().load();
                        new Event(Event.DATA, "OKCONFIGPRO".getBytes(),
                                new Date().getTime(), 0,
                                CurrentLocation.getInstance().getTime(),
                                (float) CurrentLocation.getInstance().getLatitude(),
                                (float) CurrentLocation.getInstance().getLongitude(),
                                CurrentLocation.getInstance().getAltitude(),
                                CurrentLocation.getInstance().getSpeed(),
                                CurrentLocation.getInstance().getBearing(), "").send();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.update_parameters), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (cmd.startsWith("CONFIGLONEWORKER=")) {
            int comma = cmd.indexOf(',');
            if (comma != -1) {
                int size = Integer.parseInt(cmd.substring(17, comma));
                String str = cmd.substring(comma + 1, comma + 1 + size);
                if (!TextUtils.isEmpty(str)) {
                    if (FileUtils.write(getFilesDir() + "/loneworker.xml",
                            new Base64InputStream(new ByteArrayInputStream(str.getBytes()), 0), false)) {
                        LoneWorkerParameters.getInstance().load();
                        new Event(Event.DATA, "OKCONFIGLONEWORKER".getBytes(),
                                new Date().getTime(), 0,
                                CurrentLocation.getInstance().getTime(),
                                (float) CurrentLocation.getInstance().getLatitude(),
                                (float) CurrentLocation.getInstance().getLongitude(),
                                CurrentLocation.getInstance().getAltitude(),
                                CurrentLocation.getInstance().getSpeed(),
                                CurrentLocation.getInstance().getBearing(), "").send();
                    }
                }
            }
        } else if (cmd.startsWith("CONFIGMDM=")) {
            int comma = cmd.indexOf(',');
            if (comma != -1) {
                int size = Integer.parseInt(cmd.substring(10, comma));
                String str = cmd.substring(comma + 1, comma + 1 + size);
                if (!TextUtils.isEmpty(str)) {
                    if (FileUtils.write(getFilesDir() + "/mdm.xml",
                            new Base64InputStream(new ByteArrayInputStream(str.getBytes()), 0), false)) {
                        MdmParameters.getInstance().load();
                        new Event(Event.DATA, "OKCONFIGMDM".getBytes(),
                                new Date().getTime(), 0,
                                CurrentLocation.getInstance().getTime(),
                                (float) CurrentLocation.getInstance().getLatitude(),
                                (float) CurrentLocation.getInstance().getLongitude(),
                                CurrentLocation.getInstance().getAltitude(),
                                CurrentLocation.getInstance().getSpeed(),
                                CurrentLocation.getInstance().getBearing(), "").send();
                    }
                }
            }
        } else if (cmd.startsWith("CONFIGMENU=")) {
            int comma = cmd.indexOf(',');
            if (comma != -1) {
                int size = Integer.parseInt(cmd.substring(11, comma));
                String str = cmd.substring(comma + 1, comma + 1 + size);
                if (!TextUtils.isEmpty(str)) {
                    if (FileUtils.write(getFilesDir() + "/menu.xml",
                            new Base64InputStream(new ByteArrayInputStream(str.getBytes()), 0), false)) {
                        MenuParameters.getInstance().load();
                        new Event(Event.DATA, "OKCONFIGMENU".getBytes(),
                                new Date().getTime(), 0,
                                CurrentLocation.getInstance().getTime(),
                                (float) CurrentLocation.getInstance().getLatitude(),
                                (float) CurrentLocation.getInstance().getLongitude(),
                                CurrentLocation.getInstance().getAltitude(),
                                CurrentLocation.getInstance().getSpeed(),
                                CurrentLocation.getInstance().getBearing(), "").send();
                    }
                }
            }
        } else if (cmd.startsWith("CONFIGMAM=")) {
            int comma = cmd.indexOf(',');
            if (comma != -1) {
                // Only the size field is checked, the content is not processed
                Integer.parseInt(cmd.substring(10, comma));
                new Event(Event.DATA, "OKCONFIGMAM".getBytes(),
                        new Date().getTime(), 0,
                        CurrentLocation.getInstance().getTime(),
                        (float) CurrentLocation.getInstance().getLatitude(),
                        (float) CurrentLocation.getInstance().getLongitude(),
                        CurrentLocation.getInstance().getAltitude(),
                        CurrentLocation.getInstance().getSpeed(),
                        CurrentLocation.getInstance().getBearing(), "").send();
            }
        }
        // Set your personal working time
        else if (cmd.startsWith("TIMER=") && cmd.length() > 6) {
            int secs = 0;
            if (Preferences.getPtiStatus()) {
                if (cmd.length() <= 6 + 3) secs = Integer.parseInt(cmd.substring(6));
                if (secs == 0) {
                    if (ptiController != null)
                        ptiController.stopTimer();
                } else {
                    // A configured timer value overrides the received one
                    int duration = LoneWorkerParameters.getInstance().getTimerValue();
                    if (duration != -1) secs = duration;
                    if (secs != 0) {
                        if (ptiController != null)
                            ptiController.startTimer(secs);
                    } else {
                        if (ptiController != null)
                            ptiController.stopTimer();
                    }
                }
            } else {
                if (cmd.length() <= 6 + 3) secs = Integer.parseInt(cmd.substring(6));
                // Mobile worker does not support PTI but should clear old lone worker timers
                if (secs != 0) {
                    new Event(Event.DATA, "SETTIMER=0".getBytes(),
                            new Date().getTime(), 0,
                            CurrentLocation.getInstance().getTime(),
                            (float) CurrentLocation.getInstance().getLatitude(),
                            (float) CurrentLocation.getInstance().getLongitude(),
                            CurrentLocation.getInstance().getAltitude(),
                            CurrentLocation.getInstance().getSpeed(),
                            CurrentLocation.getInstance().getBearing(), "").send();
                }
            }
        }
        // Set the Pollicitation Server Address
        else if (cmd.startsWith("IP=") && cmd.length() > 3) {
            String address = cmd.substring(3);
            String ip = getIp(address);
            int port = getPort(address);

            if (!ip.isEmpty() && port != -1) {
                Preferences.setServerIp(ip);
                Preferences.setServerPort(port);
            }
        }
        // Synchro
        else if (cmd.startsWith("SYNC=") && cmd.length() > 5) {
            String address = cmd.substring(5);
            String server = getIp(address);
            int port = getPort(address);

            if (!server.isEmpty() && port != -1) {
                new Event(Event.SYNCHRO, "".getBytes(),
                        new Date().getTime(), 0,
                        CurrentLocation.getInstance().getTime(),
                        (float) CurrentLocation.getInstance().getLatitude(),
                        (float) CurrentLocation.getInstance().getLongitude(),
                        CurrentLocation.getInstance().getAltitude(),
                        CurrentLocation.getInstance().getSpeed(),
                        CurrentLocation.getInstance().getBearing(), address
                ).send();
            }
        }
        // Close the application
        else if (cmd.equals("FINISH")) {
            Toast.makeText(this, getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.app_requires_subscription), Toast.LENGTH_SHORT).show();
            sendMessage2Clients(Constant.MSG_FINISH, 0, 0, null);
            Preferences.setRegistrationId("");
            Preferences.setServerIp("primary-server.example");
            stopSelf();
        }
        // Close the launcher
        else if (cmd.equals("FINISHLAUNCHER")) {
            Intent intent = new Intent("com.miverel.esafeme.launcher.EXIT");
            sendBroadcast(intent);
        }
        // Launch the application
        else if (cmd.startsWith("LAUNCHAPP=") && cmd.length() > 10) {
            String app = cmd.substring(10);
            PackageUtil.launch(getApplicationContext(), app);
        }
        // Speak the sentence
        else if (cmd.startsWith("SPEECH=") && cmd.length() > 7) {
            if (speaker != null) {
                String sentence = cmd.substring(7);
                speaker.speak(sentence);
            }
        }
        // Stop a man down alarm
        else if (cmd.equals("STOP")) {
            Intent intent = new Intent("com.miverel.esafeme.loneworker.STOP");
            sendBroadcast(intent);
        }
        // Report the position acquisition mode
        else if (cmd.equals("MODEACC=?")) {
            byte[] content = ("MODEACC=" + Preferences.getPowerOn() + ","
                    + Preferences.getScreenOff() + "," + Preferences.getRegister() + ","
                    + Preferences.getPeriodicRegister() + "," + Preferences.getForcedGps()).getBytes();

            new Event(Event.DATA, content, new Date().getTime(), 0,
                    CurrentLocation.getInstance().getTime(),
                    (float) CurrentLocation.getInstance().getLatitude(),
                    (float) CurrentLocation.getInstance().getLongitude(),
                    CurrentLocation.getInstance().getAltitude(),
                    CurrentLocation.getInstance().getSpeed(),
                    CurrentLocation.getInstance().getBearing(), "").send();
        }
        // Set the position acquisition mode
        else if (cmd.startsWith("MODEACC=")) {
            String[] fields = StringParser.parse("(\\w+)=(\\d{1}),(\\d{1}),(\\d{1}),(\\d+),(\\d{1})", cmd);
            if (fields != null) {
                Preferences.setPowerOn(fields[1].equals("1"));
                Preferences.setScreenOff(fields[2].equals("1"));
                Preferences.setRegister(fields[3].equals("1"));
                Preferences.setPeriodicRegister(Integer.parseInt(fields[4]));
                Preferences.setForcedGps(fields[5].equals("1"));
            }
        }
        // A new push token is asked by the server
        // Refresh the Firebase push token
        else if (cmd.equals("REFRESHPUSHTOKEN")) {
            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> deleteTask) {
                            FirebaseMessaging.getInstance().getToken()
                                    .addOnCompleteListener(new OnCompleteListener<String>() {
                                        @Override
                                        public void onComplete(Task<String> tokenTask) {
                                            if (!tokenTask.isSuccessful())
                                                return;
                                            android.util.Log.i(TAG, "Refreshed token: " + tokenTask.getResult());
                                            Preferences.setToken(tokenTask.getResult());
                                            // Send a broadcast intent to send the new push token to the server
                                            sendBroadcast(new Intent("com.miverel.esafemepro.PUSH_TOKEN"));
                                        }
                                    });
                        }
                    });
        }
        // UTC time received from the server
        else if (cmd.startsWith("UTCTIME=") && cmd.length() == 24) {
            String time = cmd.substring(8);
            DateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSS");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                startingDate = format.parse(time).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Modes d'acquisition de la position globaux pour le MEPRO application
        else if (cmd.startsWith("MODEACCGLOBAL=")) {
            String xml = cmd.substring(14);
            if (FileUtils.write(getFilesDir() + "/scales.xml",
                    new ByteArrayInputStream(xml.getBytes()), false)) {
                ScalesParameters.getInstance().load();
            }
        }
        // Asked to subscribe to user tracking events
        else if ((trackingMatcher = trackingPattern.matcher(cmd)).matches()) {
            String trackCount = trackingMatcher.group(1);
            String time = trackingMatcher.group(2);
            if ((time != null) && (trackCount != null)) {
                Tracker tracker = new Tracker();
                tracker.addListener(new TrackerListener() {
                    @Override
                    public void onTrackDetected() {
                        Log.i(TAG, "Track by event is detected");
                        new Event(Event.POSITION, "".getBytes(),
                                new Date().getTime(), 0,
                                CurrentLocation.getInstance().getTime(),
                                (float) CurrentLocation.getInstance().getLatitude(),
                                (float) CurrentLocation.getInstance().getLongitude(),
                                CurrentLocation.getInstance().getAltitude(),
                                CurrentLocation.getInstance().getSpeed(),
                                CurrentLocation.getInstance().getBearing(), "").send();
                    }

                    @Override
                    public void onTrackEnded() {
                        Log.i(TAG, "Track by event is ended");
                        if (locationManager != null)
                            locationManager.startLocationUpdates(ProParameters.getInstance().getGpsTimeInterval(), ProParameters.getInstance().getGpsAccuracy());
                    }
                });

                if (!tracker.startForALimitedTime(Integer.parseInt(time), Integer.parseInt(trackCount))) {
                    Log.e(TAG, "Error while starting tracking !");
                } else {
                    if (locationManager != null)
                        locationManager.startLocationUpdates(1, 100);
                }
            }
        }
        // Licence received from the server
        else if (cmd.startsWith("LICENSE=") && cmd.length() == 17) {
            String msg = cmd.substring(8);
            if (!Preferences.getLicence().equals(msg)) {
                Preferences.setLicence(msg);
            }
        }
    }

    private void CommandParserSms(String cmd, boolean authorized) {
        Log.i(TAG, "analyse command SMS : " + cmd);

        // Synchro
        if (cmd.startsWith("SYNC=") && cmd.length() > 5 && authorized) {
            String address = cmd.substring(5);
            String server = getIp(address);
            int port = getPort(address);

            if (!server.equals("") && port != -1) {
                new Event(Event.SYNCHRO, "".getBytes(),
                        new Date().getTime(), 0,
                        CurrentLocation.getInstance().getTime(),
                        (float) CurrentLocation.getInstance().getLatitude(),
                        (float) CurrentLocation.getInstance().getLongitude(),
                        CurrentLocation.getInstance().getAltitude(),
                        CurrentLocation.getInstance().getSpeed(),
                        CurrentLocation.getInstance().getBearing(), address
                ).send();
            }
        }
        // Alert sent from the server
        else if (cmd.startsWith("ALERT=") && cmd.length() > 6) {
            Bundle b = new Bundle();
            b.putString("data", cmd.substring(6));
            for (int i = clients.size() - 1; i >= 0; i--) {
                try {
                    clients.get(i).send(Message.obtain(null, Constant.MSG_START_PREALARM, -1, 0, b));
                } catch (final RemoteException e) {
                    // The client is dead.  Remove it from the list; we are going
                    // through the list from back to front so this is safe to do inside the loop.
                    clients.remove(i);
                }
            }
        }
        // IP address
        else if (cmd.startsWith("IP=") && cmd.length() > 3 && authorized) {
            String address = cmd.substring(3);
            String ip = getIp(address);
            int port = getPort(address);

            if (!ip.equals("") && port != -1) {
                Preferences.setServerIp(ip);
                Preferences.setServerPort(port);
            }
        }
        // Close the application
        else if (cmd.equals("FINISH") && authorized) {
            Toast.makeText(this, getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.app_requires_subscription), Toast.LENGTH_SHORT).show();
            sendMessage2Clients(Constant.MSG_FINISH, 0, 0, null);
            Preferences.setRegistrationId("");
            Preferences.setServerIp("secondary-server.example");
            stopSelf();
        }
        // Close the launcher
        else if (cmd.equals("FINISHLAUNCHER") && authorized) {
            Intent intent = new Intent("com.miverel.esafeme.launcher.EXIT");
            sendBroadcast(intent);
        }
        // Launch the application
        else if (cmd.startsWith("LAUNCHAPP=") && cmd.length() > 10 && authorized) {
            String app = cmd.substring(10);
            PackageUtil.launch(getApplicationContext(), app);
        }
        // Speak the sentence
        else if (cmd.startsWith("SPEECH=") && cmd.length() > 7) {
            if (speaker != null) {
                String sentence = cmd.substring(7);
                speaker.speak(sentence);
            }
        }
        // Stop a man down alarm
        else if (cmd.equals("STOP") && authorized) {
            Intent intent = new Intent("com.miverel.esafeme.loneworker.STOP");
            sendBroadcast(intent);
        }
        // Set the position acquisition mode
        else if (cmd.startsWith("MODEACC=") && authorized) {
            String[] fields = StringParser.parse("(\\w+)=(\\d{1}),(\\d{1}),(\\d{1}),(\\d+),(\\d{1})", cmd);
            if (fields != null) {
                Preferences.setPowerOn(fields[1].equals("1"));
                Preferences.setScreenOff(fields[2].equals("1"));
                Preferences.setRegister(fields[3].equals("1"));
                Preferences.setPeriodicRegister(Integer.parseInt(fields[4]));
                Preferences.setForcedGps(fields[5].equals("1"));
            }
        }
    }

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
                alarmManageEvent.startRepeating(this, 0L, ProParameters.getInstance(this).getServerFailTimeInterval() * 60 * 1000, ACTION_ALARM_MANAGE_EVENT);
            else
                alarmManageEvent.startRepeating(this, 0L, ProParameters.getInstance(this).getServerFailTimeInterval() * 1000, ACTION_ALARM_MANAGE_EVENT);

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
                if (indoorOutdoorStatus == STATUS_INDOOR) {
                    ForegroundNotificationManager.getInstance().indoor();
                    sendMessage2Clients(Constant.MSG_STATUS_INDOOR, 0, 0, null);
                } else if (indoorOutdoorStatus == STATUS_OUTDOOR) {
                    ForegroundNotificationManager.getInstance().outdoor();
                    sendMessage2Clients(Constant.MSG_STATUS_OUTDOOR, 0, 0, null);
                } else if (indoorOutdoorStatus == STATUS_UNKNOWN) {
                    ForegroundNotificationManager.getInstance().unknown();
                    sendMessage2Clients(Constant.MSG_STATUS_UNKNOWN, 0, 0, null);
                }
            } else {
                ForegroundNotificationManager.getInstance().clear();
                sendMessage2Clients(Constant.MSG_CLEAR_STATUS_INDOOR_OUTDOOR, 0, 0, null);
            }

            if (timerIndoorOutdoor != null) {
                timerIndoorOutdoor.cancel();
            }
            if (LoneWorkerParameters.getInstance().getLocationIndoorOutdoorDetectionMode() == 0) {
                indoorOutdoorStatus = STATUS_UNKNOWN;
                Preferences.setIndoorOutdoorState(indoorOutdoorStatus);
            } else if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorDetectionMode() == 2) {
                if (indoorOutdoorStatus == STATUS_UNKNOWN) {
                    // Remind every 30 seconds while the indoor/outdoor status is unknown
                    timerIndoorOutdoor = new CountDownTimer(30000, 30000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            if(indoorOutdoorStatus == STATUS_UNKNOWN) {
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
                if (indoorOutdoorStatus == STATUS_UNKNOWN) {
                    // Warn once after 30 seconds if no beacon was detected
                    timerIndoorOutdoor = new CountDownTimer(30000, 30000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            if(indoorOutdoorStatus == STATUS_UNKNOWN) {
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
        new Event(Event.NOTIF_OFF, getPackageName().getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "").send();
    }

    @Override
    public void onBatteryLow() {
        Log.i(TAG, "battery is low");
        ForegroundNotificationManager.getInstance().batteryLow();
        sendMessage2Clients(Constant.MSG_LOW_BAT, 0, 0, null);
        lowBat = true;
        new Event(Event.BATT_LOW, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "").send();
    }

    @Override
    public void onBatteryFull() {
        Log.i(TAG, "battery is full");
        new Event(Event.BATT_FULL, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "").send();
    }

    @Override
    public void onPowerConnected() {
        Log.i(TAG, "Power is connected");
        ForegroundNotificationManager.getInstance().powerOn();
        sendMessage2Clients(Constant.MSG_NO_LOW_BAT, 0, 0, null);
        lowBat = false;
        new Event(Event.BATT_POWER_OK, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "").send();
    }

    @Override
    public void onPowerDisconnected() {
        Log.i(TAG, "Power is disconnected");
        new Event(Event.BATT_POWER_NOK, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "").send();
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
        new Event(Event.LOCATION_ON, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "").send();
        stopWarningSound();
    }

    @Override
    public void onLocationProvidersDisabled() {
        new Event(Event.LOCATION_OFF, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "").send();
        if (ProParameters.getInstance().getGpsWarningGpsOff()) {
            new WarningNotification().showNotificationWithFullScreenIntent(this, getResources().getString(R.string.warning), getResources().getString(R.string.location_disabled) + " !");
            sendMessage2Clients(Constant.MSG_LOCATION_DISABLED, 0, 0, null);
            startWarningSound();
        }
    }

    @Override
    public void onPlayServicesNotAvailable() {
        playServicesAvailable = false;
        new WarningNotification().showNotificationWithFullScreenIntent(this, getResources().getString(R.string.warning), getResources().getString(R.string.error_play_services) + " !");
        sendMessage2Clients(Constant.MSG_ERROR_PLAY_SERVICES, 0, 0, null);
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
            String min = String.format("%02d", Math.round((int) (currentDate.getTime() / 60000 % 60) / 10) * 10);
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

    @Override
    public void onTagDetected(String tagId) {
        Log.i(TAG, "tag id=" + tagId + " is detected");

        long sysDate = new Date().getTime();

        // Latitude and longitude are narrowed to float. Near 50 degrees a float step is about
        // 3.8e-6 degrees, roughly 0.4 m.
        Event event = new Event(Event.TAG, tagId.getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance()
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
        Intent intent = new Intent(ACTION_TAG_DETECTED);
        intent.putExtra("id", tagId);
        // The broadcast carries the same timestamp as the event, so receivers can match the two.
        intent.putExtra("date", sysDate);
        sendBroadcast(intent);
    }

    @Override
    public void onTrackDetected() {
        Log.i(TAG, "Track is detected");

        new Event(Event.POSITION, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(),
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
        sendMessage2Clients(Constant.MSG_PTI_STARTED, 0, 0, null);

        new Event(Event.START, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(),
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
                        sendMessage2Clients(Constant.MSG_ERROR_ACCESS_SERVICE, 0, 0, null);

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
                    sendMessage2Clients(Constant.MSG_ERROR_ACCESS_SERVICE, 0, 0, null);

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
                sendMessage2Clients(Constant.MSG_POWER_SAVE_MODE, 0, 0, null);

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
                    sendMessage2Clients(Constant.MSG_APP_POWER_SAVE_WHITELIST, 0, 0, null);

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
        sendMessage2Clients(Constant.MSG_PTI_STOPPED, 0, 0, null);

        new Event(Event.STOP, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(),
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
                    intent.putExtra("id", RawSoundFiles.get(LoneWorkerParameters.getInstance(getApplicationContext()).getSoundBeaconSound()));
                    sendBroadcast(intent);
                } else {
                    // The local beacon is created once and reused. onPtiStopped releases it.
                    if (soundBeacon == null) {
                        soundBeacon = new SoundBeacon(this);
                    }
                    soundBeacon.start(RawSoundFiles.get(LoneWorkerParameters.getInstance(getApplicationContext()).getSoundBeaconSound()));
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

            Event event = new Event(Event.SOS, "".getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance()
                    .getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                    CurrentLocation.getInstance().getBearing(), "");
            event.setPriority(1);
            event.send();

            // The info event payload names the SOS source, for example "SOS=SHAKE". It is sent
            // only when that name is non-empty.
            if (!TextUtils.isEmpty(source.toString())) {
                Event infoEvent = new Event(Event.DATA, ("SOS=" + source.toString()).getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance()
                        .getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(),
                        "");
                infoEvent.setPriority(1);
                infoEvent.send();
            }

            // Alarm mode records the same type code as the SOS event sent above, along with the
            // shared timestamp.
            ModeAlarmInfo.getInstance().setType(Event.SOS);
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

        new Event(Event.PREALARM_SOS, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(),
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

        new Event(Event.PREALARM_FALL, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(),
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

        new Event(Event.PREALARM_IMMOBILITY, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(),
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

        new Event(Event.BATT_LOW_MEDAL, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(),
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
        sendMessage2Clients(Constant.MSG_MEDALLION_LOST, 0, 0, null);

        startWarningSound();
    }

    @Override
    public void onESafeMeTimerStarted() {
        Log.i(TAG, "Timer from eSafeMe TIMER is started");

        new Event(Event.APP_TIMER_START, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(),
                (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                CurrentLocation.getInstance().getBearing(), "").send();
    }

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
        Event event = new Event(Event.ZONE_OUT, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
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
        Event event = new Event(Event.ZONE_IN, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
        event.send();
    }

    @Override
    public void onTimerStarted(int minutes) {
        Log.i(TAG, "Timer is started for " + minutes + " minutes");
        // Stored in seconds, like onTimerUpdated, so clients always get one unit: 5 minutes gives
        // 300.
        timer = minutes * 60;
        sendMessage2Clients(Constant.MSG_TIMER_STARTED, timer, 0, null);
    }

    @Override
    public void onTimerStopped() {
        Log.i(TAG, "Timer is stopped");
        timer = 0;
        sendMessage2Clients(Constant.MSG_TIMER_STOPPED, 0, 0, null);
    }

    @Override
    public void onTimerUpdated(int seconds) {
        Log.i(TAG, "Timer is decremented by 1s, alarm in " + seconds + "s");
        timer = seconds;
        sendMessage2Clients(Constant.MSG_TIMER, seconds, 0, null);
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
        sendMessage2Clients(Constant.MSG_MODE_ALARM_STOPPED, 0, 0, null);

        if (LoneWorkerParameters.getInstance().getAlarmFinishedAlarmScreen()) {
            // Generate an event "ask finished alarm"
            long eventDate = new Date ().getTime ();
            // Sent before the formatting step, so it still goes out if that step throws.
            Event event = new Event(Event.ASK_FINISHED_ALARM, "".getBytes(), eventDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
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
                event = new Event(Event.DATA, eventText.getBytes(), eventDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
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
        sendMessage2Clients(Constant.MSG_SMARTBAND_LOST, 0, 0, null);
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
            Event event = new Event(Event.TAG, ("B" + nearestBeaconUUID.substring(9)).getBytes(), eventDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
            if (LoneWorkerParameters.getInstance(this).getSendLastTagOnly())
                event.sendLastTagOnly(); // Update indoor event but only the last one will be sent to SDS server
            else
                event.send();
        }
        // Mode 1 = Tags only if current state is 1
        else if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorDetectionMode() == 1) {
            // Mode 1 reports a tag only while the state is 1; the beacon is still remembered and
            // broadcast.
            if (indoorOutdoorStatus == STATUS_INDOOR) {
                //event TAG
                Event event = new Event(Event.TAG, ("B" + nearestBeaconUUID.substring(9)).getBytes(), eventDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                if (LoneWorkerParameters.getInstance(this).getSendLastTagOnly())
                    event.sendLastTagOnly(); // Update indoor event but only the last one will be sent to SDS server
                else
                    event.send();
            }
        }
        // Mode 2 = Tags only if indoor/outdoor state is known
        else if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorDetectionMode() == 2) {
            if (indoorOutdoorStatus != STATUS_UNKNOWN) {
                //event TAG
                Event event = new Event(Event.TAG, ("B" + nearestBeaconUUID.substring(9)).getBytes(), eventDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                if (LoneWorkerParameters.getInstance(this).getSendLastTagOnly())
                    event.sendLastTagOnly(); // Update indoor event but only the last one will be sent to SDS server
                else
                    event.send();
            }
        } // Mode 3 = A detected tag sets the indoor state
        else if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorDetectionMode() == 3) {

            // Only an unknown state is set to 1 here; an existing 0 or 1 is left as it is. The
            // indoor event is sent before the tag event.
            if (indoorOutdoorStatus == STATUS_UNKNOWN) {
                indoorOutdoorStatus = STATUS_INDOOR;
                Preferences.setIndoorOutdoorState(indoorOutdoorStatus);

                //event INDOOR
                Event event = new Event(Event.INDOOR, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                event.send();

                // Show indoor state feedback
                if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorFeedbackEnable()) {
                    // The notification and both client messages are sent only when feedback is
                    // enabled; the state change and its event happen regardless.
                    ForegroundNotificationManager.getInstance().indoor();
                    sendMessage2Clients(Constant.MSG_STATUS_INDOOR, 0, 0, null);
                    sendMessage2Clients(Constant.MSG_CLOSE_MESSAGE, 0, 0, null);
                }
            }

            //event TAG
            Event event = new Event(Event.TAG, ("B" + nearestBeaconUUID.substring(9)).getBytes(), eventDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
            if (LoneWorkerParameters.getInstance(this).getSendLastTagOnly())
                event.sendLastTagOnly(); // Update indoor event but only the last one will be sent to SDS server
            else
                event.send();
        }

        // Send broadcast with beacon UUID
        Intent intent = new Intent(ACTION_TAG_DETECTED);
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
                if (indoorOutdoorStatus == STATUS_INDOOR)
                    new Event (Event.TAG, ("B" + beaconId.substring (9) + ":" + percentage).getBytes (), new Date ().getTime (), 0, CurrentLocation.getInstance ().getTime (), (float)CurrentLocation.getInstance ().getLatitude (), (float)CurrentLocation.getInstance ().getLongitude (), CurrentLocation.getInstance ().getAltitude (), CurrentLocation.getInstance ().getSpeed (), CurrentLocation.getInstance ().getBearing (), "").send ();
            }
            else
                new Event (Event.TAG, ("B" + beaconId.substring (9) + ":" + percentage).getBytes (), new Date ().getTime (), 0, CurrentLocation.getInstance ().getTime (), (float)CurrentLocation.getInstance ().getLatitude (), (float)CurrentLocation.getInstance ().getLongitude (), CurrentLocation.getInstance ().getAltitude (), CurrentLocation.getInstance ().getSpeed (), CurrentLocation.getInstance ().getBearing (), "").send ();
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
            Event event = new Event(Event.NO_BEACON, beaconId.getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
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
        sendMessage2Clients(Constant.MSG_WIFI_BSSID, 0, 0, bssid);

        //event TAG (WIFI hotspot ID)
        bssid = bssid.replaceAll(":", "");
        // Only a 12-character ID after removing colons is reported, and only its last 8
        // characters: "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", then "CCDDEEFF". Any other
        // length sends no event.
        if (bssid.length() == 12) {
            bssid = bssid.substring(4);

            Event event = new Event(Event.TAG, bssid.getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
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
        sendMessage2Clients(Constant.MSG_ERROR, 0, 0, "");
    }

    @Override
    public void onWifiDisabled() {
        Toast.makeText(App.getContext(), getResources().getString(R.string.wifi_not_enabled), Toast.LENGTH_LONG).show();

        String msg = getResources().getString(R.string.wifi_not_enabled);
        sendMessage2Clients(Constant.MSG_ERROR, 0, 0, msg);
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

    private native String getApiKey();

    @Override
    public void onPushAlarmSaved() {
        Log.i(TAG, "push alarm saved in database");
        // The list is reloaded from the database after a save so it reflects the new row.
        PushAlarmHandler.loadPushAlarm(this, pushAlarmHandlerReceiver);
    }

    @Override
    public void onPushAlarmAck() {
        Log.i(TAG, "push alarm ack in database");
        // The list is reloaded after an ack so the acknowledged alarm's new state is picked up.
        PushAlarmHandler.loadPushAlarm(this, pushAlarmHandlerReceiver);
    }

    @Override
    public void onPushAlarmError() {
        Log.i(TAG, "push alarm database error");
    }

    @Override
    public void onPushAlarmsLoaded(ArrayList<PushAlarm> pushAlarmArrayList) {
    }

    @Override
    public void onPushAlarmsDeleted() {
    }

    // MqttCallbackExtended

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        Log.i(TAG, "MQTT server connected");
        if (mqttHelper != null) {
            // The subscription is made again on every connect, including reconnects. The '#'
            // wildcard takes in every subtopic under this user and licence.
            mqttHelper.subscribe("S2D/"+ProParameters.getInstance().getMqttUser()+"/"+Preferences.getLicence()+"/#");
        }
        // connectComplete runs again after every reconnect, so the old timer is cancelled first.
        // Otherwise two timers would send pings side by side.
        if (timerPingMqtt != null) {
            timerPingMqtt.cancel();
        }
        // With Long.MAX_VALUE as the total, this timer never finishes in practice and works as a
        // repeating 30 s keep-alive. Each tick publishes an empty payload on the ACK topic.
        timerPingMqtt = new CountDownTimer(Long.MAX_VALUE, 30_000) {
            public void onTick(long millisUntilFinished) {
                if (mqttHelper != null) {
                    mqttHelper.sendMsg("","D2S/"+ProParameters.getInstance().getMqttUser()+"/"+Preferences.getLicence()+"/ESAFEMEPRO/ACK");
                }
            }
            public void onFinish() {
            }
        }.start();
    }

    @Override
    public void connectionLost(Throwable throwable) {
        Log.i(TAG, "MQTT server connection lost");
        // Pings stop while disconnected. The next connectComplete starts a new timer.
        if (timerPingMqtt != null) {
            timerPingMqtt.cancel();
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        String msg = new String(message.getPayload());
        Log.i(TAG, "message received from MQTT server: " + msg);
        try {
            JSONObject json = new JSONObject(msg);
            String msgId = json.optString("PushId");
            // Only payloads with a non-empty PushId are parsed and acknowledged. The ack publishes
            // the PushId itself on the same topic the keep-alive uses with an empty payload.
            if (!msgId.isEmpty()) {
                new RemoteMessageParser().parse(this,json);
                if (mqttHelper != null) {
                    mqttHelper.sendMsg(msgId, "D2S/"+ProParameters.getInstance().getMqttUser()+"/"+Preferences.getLicence()+"/ESAFEMEPRO/ACK");
                }
            }
        } catch (JSONException e) {
            // Payloads that are not JSON are ignored
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        Log.i(TAG, "MQTT delivery message completed");
    }

    private String getIp(String ipPort) {
        if (ipPort.contains(".")) {
            if (!ipPort.contains(":")) return ipPort;
            return ipPort.substring(0, ipPort.indexOf(':'));
        } return "";
    }

    /**
     * For example, "host:1883" gives 1883. Input with no ':', an empty port or a non-numeric port
     * gives -1.
     */
    private int getPort(String ipPort) {
        if (ipPort.contains(":")) {
            String s = ipPort.substring(0, ipPort.indexOf(':'));
            String port = ipPort.replace(s + ":", "");
            if (port.length() > 0) {
                try {
                    return Integer.parseInt(port);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } return -1;
    }


    private void vibrate(long duration) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if ( v != null) {
            // VibrationEffect exists only from API 26. Older releases use vibrate(long).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(duration);
            }
        }
    }

    private void getEventsCount() {
        EventHandler.getEventsCount(this, ComProtocolManager.getInstance().getEventHandlerReceiver());
    }

    private void startWarningSound() {
        // A value of 0 means no warning sound. Any other value selects an entry in RawSoundFiles.
        if (ProParameters.getInstance().getWarningSound() > 0) {
            warningSound = new WarningSound();
            warningSound.play(this, (RawSoundFiles.get(ProParameters.getInstance().getWarningSound())));
        }
    }

    private void stopWarningSound() {
        // The sound is only stopped once no warning condition remains
        if ((accessibilityServiceStatusListener != null) &&
                (!accessibilityServiceStatusListener.isAccessibilityServiceAvailable() || !accessibilityServiceStatusListener.isAccessibilityServiceEnabled())) {
            return;
        } if ((powerSaveListener != null) && powerSaveListener.isPowerSaveMode(this)) {
            return;
        } if ((powerSaveListener != null) && !powerSaveListener.isIgnoringBatteryOptimizations(this) && (Build.MANUFACTURER.equals("Xiaomi"))) {
            return;
        } if ((locationManager != null) && !locationManager.isLocationEnabled() && ProParameters.getInstance().getGpsWarningGpsOff()) {
            return;
        } if (!playServicesAvailable) {
            return;
        } if ((ptiController != null) && !ptiController.isSmartbandConnected()) {
            return;
        } if ((ptiController != null) && !ptiController.isMedallionConnected()) {
            return;
        } if (warningSound != null) {
            warningSound.stop();
        }
    }

    @Override
    public void onBatteryChanged(int value) {
    }

    @Override
    public void onErrorDetected() {
    }

    // Stops location updates, then restarts them after a delay

    private void ReinitGPS(){

        // This guard stops a second call from stopping updates again while a restart is already
        // pending.
        if  ( bReinitGpsRunning == true ) {
            android.util.Log.d(TAG,"GmsPackageReceiver - ReinitGPS already running");
            return;
            }

        bReinitGpsRunning = true;

        if ( locationManager != null )	{
            /* arret */
            android.util.Log.d(TAG,"GmsPackageReceiver - locationManager stop1");
            locationManager.stopLocationUpdates();
            android.util.Log.d(TAG,"GmsPackageReceiver - locationManager stop2");
            }
        else { 
            android.util.Log.d(TAG,"GmsPackageReceiver - locationManager = null");
            }

        /* Tempo avant relance */
        CountDownTimer timerReinitGPS = new CountDownTimer(10000, 5000) {
            public void onTick(long millisUntilFinished) { }
            public void onFinish() {
                if( ProParameters.getInstance(MainService.this).getGpsEnable())	{
                    // An existing manager is reused. Only a newly built one gets this service
                    // added as a listener.
                    if (locationManager == null) {
                    android.util.Log.d(TAG,"GmsPackageReceiver - ReinitGPS full1");
                        // Models whose name starts with "FX" use LocationManagerFrmk. All others
                        // use LocationManagerGms.
                        if (!Build.MODEL.startsWith("FX")) {
                            locationManager = new LocationManagerGms(MainService.this);
                            }
                        else {
                            locationManager = new LocationManagerFrmk(MainService.this);
                            }
                            locationManager.addListener(MainService.this);
                        }
                    if (ptiController != null)
                        ptiController.setLocationManager(locationManager);
                    locationManager.startLocationUpdates(ProParameters.getInstance(MainService.this).getGpsTimeInterval(), ProParameters.getInstance(MainService.this).getGpsAccuracy());
                    bReinitGpsRunning = false;

                    /* Notify the menu activity through its restart handler */
                    if (MenuActivity.hRestartApp!= null) {
                        try {
                            Message msg = new Message();
                            // dispatchMessage runs the handler right away on the calling thread.
                            // Any exception it throws is swallowed so the restart above stands.
                            MenuActivity.hRestartApp.dispatchMessage(msg);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            };
        timerReinitGPS.start();
        }

    /**
     * Background service that other components talk to through a Messenger; this handler maps each
     * incoming msg.what code to alarms, events sent out, or replies broadcast to every registered
     * client.
     */
    private class IncomingHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {

            // One timestamp per message, so every event sent for this message and ModeAlarmInfo's
            // sysDate share the same time.
            long timestamp = new Date().getTime();

            // Codes are not checked against the sender: replies go through sendMessage2Clients to
            // every registered client, not just msg.replyTo, so all clients see every answer.
            switch (msg.what) {
                case Constant.MSG_REGISTER_CLIENT:
                    // Registering the same Messenger twice adds it twice, and one unregister
                    // removes only one copy.
                    clients.add(msg.replyTo);
                    break;
                case Constant.MSG_UNREGISTER_CLIENT:
                    clients.remove(msg.replyTo);
                    break;
                case Constant.MSG_SOS:
                    Log.i(TAG, "Message confirmed SOS is received");

                    // The sound beacon is broadcast when the accessibility service option is on;
                    // otherwise it plays locally through one SoundBeacon, created on first use and
                    // reused.
                    if (LoneWorkerParameters.getInstance(getApplicationContext()).getSoundBeaconEnable()) {
                        if (LoneWorkerParameters.getInstance().getAccessibilityService()) {
                            Intent playSound = new Intent("com.miverel.esafemepro.START_SOUND_BEACON");
                            playSound.putExtra("id", RawSoundFiles.get(LoneWorkerParameters.getInstance(getApplicationContext()).getSoundBeaconSound()));
                            sendBroadcast(playSound);
                        } else {
                            if (soundBeacon == null)
                                soundBeacon = new SoundBeacon(MainService.this);
                            soundBeacon.start(RawSoundFiles.get(LoneWorkerParameters.getInstance(getApplicationContext()).getSoundBeaconSound()));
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

                    Event event = new Event(Event.SOS, "".getBytes(),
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
                            event = new Event(Event.DATA, ("SOS=" + pushMessage).getBytes(),
                                    timestamp, 0, CurrentLocation.getInstance().getTime(),
                                    (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                    CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                                    CurrentLocation.getInstance().getBearing(), "");
                            event.setPriority(1);
                            event.send();
                        }
                    }

                    // Recorded after the events are sent, with the type of the event just sent.
                    ModeAlarmInfo.getInstance().setType(Event.SOS);
                    ModeAlarmInfo.getInstance().setSysDate(timestamp);

                    break;
                case Constant.MSG_FALL:
                    Log.i(TAG, "Message confirmed fall is received");

                    if (LoneWorkerParameters.getInstance(getApplicationContext()).getSoundBeaconEnable()) {
                        if (LoneWorkerParameters.getInstance().getAccessibilityService()) {
                            Intent playSound = new Intent("com.miverel.esafemepro.START_SOUND_BEACON");
                            playSound.putExtra("id", RawSoundFiles.get(LoneWorkerParameters.getInstance(getApplicationContext()).getSoundBeaconSound()));
                            sendBroadcast(playSound);
                        } else {
                            if (soundBeacon == null)
                                soundBeacon = new SoundBeacon(MainService.this);
                            soundBeacon.start(RawSoundFiles.get(LoneWorkerParameters.getInstance(getApplicationContext()).getSoundBeaconSound()));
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

                    event = new Event(Event.FALL, "".getBytes(),
                            timestamp, 0, CurrentLocation.getInstance().getTime(),
                            (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                            CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                            CurrentLocation.getInstance().getBearing(), "");
                    event.setPriority(1);
                    event.send();

                    ModeAlarmInfo.getInstance().setType(Event.FALL);
                    ModeAlarmInfo.getInstance().setSysDate(timestamp);

                    break;
                case Constant.MSG_IMMOBILITY:
                    Log.i(TAG, "Message confirmed immobility is received");

                    if (LoneWorkerParameters.getInstance(getApplicationContext()).getSoundBeaconEnable()) {
                        if (LoneWorkerParameters.getInstance().getAccessibilityService()) {
                            Intent playSound = new Intent("com.miverel.esafemepro.START_SOUND_BEACON");
                            playSound.putExtra("id", RawSoundFiles.get(LoneWorkerParameters.getInstance(getApplicationContext()).getSoundBeaconSound()));
                            sendBroadcast(playSound);
                        } else {
                            if (soundBeacon == null)
                                soundBeacon = new SoundBeacon(MainService.this);
                            soundBeacon.start(RawSoundFiles.get(LoneWorkerParameters.getInstance(getApplicationContext()).getSoundBeaconSound()));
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

                    event = new Event(Event.IMMOBILITY, "".getBytes(),
                            timestamp, 0, CurrentLocation.getInstance().getTime(),
                            (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                            CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                            CurrentLocation.getInstance().getBearing(), "");
                    event.setPriority(1);
                    event.send();

                    ModeAlarmInfo.getInstance().setType(Event.IMMOBILITY);
                    ModeAlarmInfo.getInstance().setSysDate(timestamp);

                    break;
                case Constant.MSG_TIMER_ACK:
                    Log.i(TAG, "Message confirmed Timer ACK is received");

                    // Timer ACK and NACK events are both sent without a priority.
                    event = new Event(Event.TIMER_ACK, "".getBytes(),
                            timestamp, 0, CurrentLocation.getInstance().getTime(),
                            (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                            CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                            CurrentLocation.getInstance().getBearing(), "");
                    event.send();

                    break;
                case Constant.MSG_TIMER_NACK:
                    Log.i(TAG, "Message confirmed Timer NACK is received");

                    event = new Event(Event.TIMER_NACK, "".getBytes(),
                            timestamp, 0, CurrentLocation.getInstance().getTime(),
                            (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                            CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                            CurrentLocation.getInstance().getBearing(), "");
                    event.send();

                    break;
                case Constant.MSG_PUSH_ACK:
                    Log.i(TAG, "Push notification is acknowledged");

                    event = new Event(Event.PUSH_ACK, "".getBytes(),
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

                            event = new Event(Event.DATA, ("PUSHMESSAGE=" + pushMessage).getBytes(),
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
                case Constant.MSG_PUSH_NACK:
                    Log.i(TAG, "Push notification is not acknowledged");

                    event = new Event(Event.PUSH_NACK, "".getBytes(),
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

                            event = new Event(Event.DATA, ("PUSHMESSAGE=" + pushMessage).getBytes(),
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
                case Constant.MSG_PREALARM_STOPPED:
                    Log.i(TAG, "Pre-alarm is stopped");

                    if (ptiController != null)
                        ptiController.stopSuspend();
                    break;
                case Constant.MSG_GET_BAT:
                    // lowBat starts out false.
                    if (lowBat)
                        sendMessage2Clients(Constant.MSG_LOW_BAT, 0, 0, null);
                    else
                        sendMessage2Clients(Constant.MSG_NO_LOW_BAT, 0, 0, null);
                    break;
                case Constant.MSG_START_TIMER:
                    // Set timer parameters:

                    if (msg.obj != null) {
                        Bundle b = (Bundle) msg.obj;
                        String timerParameters = b.getString("data");
                        if (timerParameters != null) {
                            // The timer parameters are not applied here, only sent as a log event
                            // with the SETTIMER= prefix.
                            event = new Event(Event.DATA, ("SETTIMER="+timerParameters).getBytes(),
                                    timestamp, 0, CurrentLocation.getInstance().getTime(),
                                    (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                    CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                                    CurrentLocation.getInstance().getBearing(), "");
                            event.send();
                        }
                    }
                    break;
                case 23:
                    MainService.this.sendBroadcast(new Intent(ACTION_MENU_BP1));
                    break;
                case Constant.MSG_GET_TIMER:
                    sendMessage2Clients(Constant.MSG_TIMER, timer, 0, null);
                    break;
                case Constant.MSG_UPDATE_APPS:
                    // Consumed without action, so the handler still returns true for this code.
                    break;
                case Constant.MSG_GET_WIFI:
                    // No reply at all while wifiDetector is null; otherwise MSG_ERROR carries a
                    // warning text or an empty string.
                    if (wifiDetector != null) {
                        if (!wifiDetector.isWifi())
                            sendMessage2Clients(Constant.MSG_ERROR, 0, 0, getResources().getString(R.string.wifi_not_enabled));
                        else
                            sendMessage2Clients(Constant.MSG_ERROR, 0, 0, "");
                    }
                    break;
                case Constant.MSG_SHOW_MENU:
                    Intent intent = new Intent(App.getContext(), MenuActivity.class);
                    // Needed to start an activity from a service context, which has no task of its
                    // own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainService.this.startActivity(intent);
                    break;
                case Constant.MSG_GET_WIFI_BSSID:
                    sendMessage2Clients(Constant.MSG_WIFI_BSSID, 0, 0, wifiBssid);
                    break;
                case 28: // indoor/outdoor status request
                    // Without braces the else chain belongs to the inner if: no reply at all when
                    // detection mode is 0 or less or feedback is off. Any status other than
                    // indoor or outdoor replies MSG_STATUS_UNKNOWN.
                    if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorDetectionMode() > 0
                            && LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorFeedbackEnable())
                        if (indoorOutdoorStatus == STATUS_INDOOR)
                            sendMessage2Clients(Constant.MSG_STATUS_INDOOR, 0, 0, null);
                        else if (indoorOutdoorStatus == STATUS_OUTDOOR)
                            sendMessage2Clients(Constant.MSG_STATUS_OUTDOOR, 0, 0, null);
                        else
                            sendMessage2Clients(Constant.MSG_STATUS_UNKNOWN, 0, 0, null);
                    break;
                case Constant.MSG_LOG_ACC: // toggle acceleration logging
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
                                sendMessage2Clients(Constant.MSG_LOG_ACC_IN_PROGRESS, 0, 0, null);
                            } else {
                                accelerometer.stopListen();
                                accelerometer = null;
                                accLogger = null;
                            }
                        } else {
                            // Stopping clears both fields, so MSG_GET_LOG_ACC then reports
                            // MSG_NO_LOG_ACC and the next toggle starts a new logger.
                            accelerometer.stopListen();
                            accelerometer = null;
                            accLogger = null;
                            sendMessage2Clients(Constant.MSG_NO_LOG_ACC, 0, 0, null);
                        }
                    } else
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.first_activate_security), Toast.LENGTH_SHORT).show();
                    break;
                case Constant.MSG_GET_LOG_ACC:
                    if (accelerometer == null)
                        sendMessage2Clients(Constant.MSG_NO_LOG_ACC, 0, 0, null);
                    else
                        sendMessage2Clients(Constant.MSG_LOG_ACC_IN_PROGRESS, 0, 0, null);
                    break;
                case Constant.MSG_STOP_MODE_ALARM_MANUAL:
                    if (ptiController != null)
                        ptiController.stopModeAlarm("slider");
                    break;
                case Constant.MSG_FALSE_ALARM:
                    // Same stop as MSG_STOP_MODE_ALARM_MANUAL, but the reason string also marks a
                    // false alarm.
                    if (ptiController != null)
                        ptiController.stopModeAlarm("slider,false_alarm");
                    break;
                case Constant.MSG_START_PTI:
                    startPti();
                    break;
                case Constant.MSG_STOP_PTI:
                    stopPti();
                    break;
                case Constant.MSG_EXIT_APP:
                    // Ending the app is refused while a timer is running; no event is sent and
                    // clients get no reply.
                    if (timer > 0) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop_disable_timer_in_progress), Toast.LENGTH_SHORT).show();
                    } else {
                        event = new Event(Event.END_APP, "".getBytes(),
                                new Date().getTime(), 0, CurrentLocation.getInstance().getTime(),
                                (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                                CurrentLocation.getInstance().getBearing(), "");
                        // The event and the client notice are sent before stopSelf, while the
                        // service is still running.
                        event.send();

                        sendMessage2Clients(Constant.MSG_APP_EXITED, 0, 0, null);

                        // stopSelf is only reached when timer is 0 or less.
                        stopSelf();
                    }
                    break;
                case Constant.MSG_GET_ACCESS_SERVICE:
                    // Replies MSG_ERROR_ACCESS_SERVICE only on a problem; no reply means the
                    // accessibility service is enabled and available.
                    if (accessibilityServiceStatusListener != null)
                        if (!accessibilityServiceStatusListener.isAccessibilityServiceEnabled() || !accessibilityServiceStatusListener.isAccessibilityServiceAvailable())
                            sendMessage2Clients(Constant.MSG_ERROR_ACCESS_SERVICE, 0, 0, null);
                    break;
                case Constant.MSG_GET_POWER_SAVE_MODE:
                    if (powerSaveListener != null)
                        if (powerSaveListener.isPowerSaveMode(MainService.this))
                            sendMessage2Clients(Constant.MSG_POWER_SAVE_MODE, 0, 0, null);
                    break;
                case Constant.MSG_GET_APP_POWER_WHITELIST: // Xiaomi battery optimization check
                    if (powerSaveListener != null)
                        if (!powerSaveListener.isIgnoringBatteryOptimizations(MainService.this))
                            if ((Build.MANUFACTURER.equals("Xiaomi")))
                            sendMessage2Clients(Constant.MSG_APP_POWER_SAVE_WHITELIST, 0, 0, null);
                    break;
                case Constant.MSG_GET_LOCATION:
                    if (locationManager != null)
                        if (!locationManager.isLocationEnabled())
                            if (ProParameters.getInstance().getGpsWarningGpsOff())
                            sendMessage2Clients(Constant.MSG_LOCATION_DISABLED, 0, 0, null);
                    break;
                case Constant.MSG_GET_SMARTBAND:
                    if (ptiController != null)
                        if (!ptiController.isSmartbandConnected())
                            sendMessage2Clients(Constant.MSG_SMARTBAND_LOST, 0, 0, null);
                    break;
                case Constant.MSG_GET_PLAY_SERVICES:
                    // Stays silent unless playServicesAvailable was cleared, since the field
                    // starts out true.
                    if (!playServicesAvailable)
                        sendMessage2Clients(Constant.MSG_ERROR_PLAY_SERVICES, 0, 0, null);
                    break;
                case Constant.MSG_STOP_SMARTBAND:
                    if (ptiController != null)
                        ptiController.stopSmartband();
                    // The warning sound is stopped even when ptiController is null.
                    stopWarningSound();
                    break;
                case Constant.MSG_GET_MEDALLION:
                    if (ptiController != null)
                        if (!ptiController.isMedallionConnected())
                            sendMessage2Clients(Constant.MSG_MEDALLION_LOST, 0, 0, null);
                    break;
                case Constant.MSG_STOP_MEDALLION:
                    if (ptiController != null)
                        ptiController.stopMedallionSos();
                    // The warning sound is stopped even when ptiController is null.
                    stopWarningSound();
                    break;
                case Constant.MSG_SHOW_BADGE_SOS:
                    if (ptiController != null)
                        ptiController.showBadgeSos();
                    break;
                case Constant.MSG_REMOVE_BADGE_SOS:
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

    private class PluginReceiver extends BroadcastReceiver
    {
        private File checkedPluginFile(File file) throws IOException
        {
            File canonicalFile = file.getCanonicalFile();
            File dataDir       = new File(getApplicationInfo().dataDir).getCanonicalFile();

            if (canonicalFile.getPath().startsWith(dataDir.getPath() + File.separator))
            {
                throw new IOException("File not readable: " + file.getPath());
            }

            return canonicalFile;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Picture
            if (intent.getAction().equals(ACTION_PICTURE))
            {
                if (intent.getStringExtra("path") != null)
                {
                    File file = new File(intent.getStringExtra("path"));

                    try
                    {
                        file = checkedPluginFile(file);

                        FileInputStream fileStream = new FileInputStream(file);

                        DataInputStream dataStream = new DataInputStream(fileStream);

                        byte[] dataBuffer = new byte[(int) file.length()];

                        try
                        {
                            dataStream.readFully(dataBuffer);
                        }
                        finally
                        {
                            dataStream.close();
                        }

                        ByteArrayOutputStream bufferTmp = new ByteArrayOutputStream( );

                        bufferTmp.write("PICTURE=".getBytes());
                        bufferTmp.write(dataBuffer);

                        // Picture event
                        Event picture = new Event(Event.PICTURE, "".getBytes(),
                                                  new Date().getTime(), 0,
                                                  CurrentLocation.getInstance().getTime(),
                                                  (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                                  CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                        Event pictureEvent =   new Event(Event.DATA,   bufferTmp.toByteArray(),
                                                         new Date().getTime(), 0,
                                                         CurrentLocation.getInstance().getTime(),
                                                         (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                                         CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                        // Send Picture
                        picture.send();
                        pictureEvent.send();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // Text message
            else if (intent.getAction().equals(ACTION_TEXT))
            {
                String stringTmp = intent.getStringExtra("text");

                if (stringTmp != null)
                {
                    ByteArrayOutputStream bufferTmp = new ByteArrayOutputStream();

                    try
                    {
                        bufferTmp.write(("TEXT=" + stringTmp).getBytes());

                        // Text event
                        Event text = new Event(Event.TEXT,   "".getBytes(),
                                               new Date().getTime(), 0,
                                               CurrentLocation.getInstance().getTime(),
                                               (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                               CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                        Event textEvent = new Event(Event.DATA,   bufferTmp.toByteArray(),
                                                         new Date().getTime(), 0,
                                                         CurrentLocation.getInstance().getTime(),
                                                         (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                                         CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                        // Send Text
                        text.send();
                        textEvent.send();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // Address
            else if (intent.getAction().equals(ACTION_ADDRESS))
            {
                String stringTmp = intent.getStringExtra("address");

                if (stringTmp != null)
                {
                    // Address event
                    Event address = new Event(Event.ADDRESS, "".getBytes(),
                                              new Date().getTime(), 0,
                                              CurrentLocation.getInstance().getTime(),
                                              (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                              CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                    Event addressEvent =  new Event(Event.DATA,   ("ADDRESS=" + stringTmp).getBytes(),
                                                    new Date().getTime(), 0,
                                                    CurrentLocation.getInstance().getTime(),
                                                    (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                                    CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                    // Send Address
                    address.send();
                    addressEvent.send();

                    // Launch external application
                    PackageUtil.launch(context, Constant.PACKAGE_ESAFEME_LONEWORKER);
                }
            }

            // Guard checkpoint
            else if (intent.getAction().equals(ACTION_GUARD))
            {
                String stringTmp1 = intent.getStringExtra("id");
                String stringTmp2 = intent.getStringExtra("path");
                String stringTmp3 = intent.getStringExtra("text");

                if ((stringTmp1 != null) && (stringTmp2 != null) && (stringTmp3 != null))
                {
                    ByteArrayOutputStream bufferTmp = new ByteArrayOutputStream();

                    try
                    {
                        bufferTmp.write(("GUARD=" + stringTmp1 + "\t" + stringTmp3 + "\t").getBytes());

                        if (!stringTmp2.equals(""))
                        {
                            File file = checkedPluginFile(new File(intent.getStringExtra("path")));

                            FileInputStream fileStream = new FileInputStream(file);

                            DataInputStream dataStream = new DataInputStream(fileStream);

                            byte[] dataBuffer = new byte[(int) file.length()];

                            try
                            {
                                dataStream.readFully(dataBuffer);
                            }
                            finally
                            {
                                dataStream.close();
                            }

                            bufferTmp.write(dataBuffer);
                        }

                        // Guard checkpoint event
                        Event guardcheckpoint = new Event(Event.GUARD,   "".getBytes(),
                                                          new Date().getTime(), 0,
                                                          CurrentLocation.getInstance().getTime(),
                                                          (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                                          CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                        Event guardcheckpointEvent =   new Event(Event.DATA,   bufferTmp.toByteArray(),
                                new Date().getTime(), 0,
                                CurrentLocation.getInstance().getTime(),
                                (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                        // Send Guard checkpoint
                        guardcheckpoint.send();
                        guardcheckpointEvent.send();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // Forms
            else if (intent.getAction().equals(ACTION_FORMS))
            {
                if (intent.getStringExtra("path") != null)
                {
                    File file = new File(intent.getStringExtra("path"));

                    try
                    {
                        file = checkedPluginFile(file);

                        FileInputStream fileStream = new FileInputStream(file);

                        DataInputStream dataStream = new DataInputStream(fileStream);

                        byte[] dataBuffer = new byte[(int) file.length()];

                        try
                        {
                            dataStream.readFully(dataBuffer);
                        }
                        finally
                        {
                            dataStream.close();
                        }

                        ByteArrayOutputStream bufferTmp = new ByteArrayOutputStream();

                        bufferTmp.write("FORMS=".getBytes());
                        bufferTmp.write(dataBuffer);

                        // Forms event
                        Event forms = new Event(Event.FORMS,   "".getBytes(),
                                                new Date().getTime(), 0,
                                                CurrentLocation.getInstance().getTime(),
                                                (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                                CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                        Event formsEvent = new Event(Event.DATA,   bufferTmp.toByteArray(),
                                new Date().getTime(), 0,
                                CurrentLocation.getInstance().getTime(),
                                (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                        // Send Forms
                        forms.send();
                        formsEvent.send();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // Test
            else if (intent.getAction().equals(ACTION_MENU_TEST))
            {
                Log.i(TAG, "TEST is requested");

                // Display a dialog
                Intent    intent2 = new Intent(context, AlertDialogActivity.class);
                Bundle    bundle  = new Bundle();

                bundle.putString("title",           getResources().getString(R.string.test_connection));
                bundle.putString("message",         (getResources().getString(R.string.connection_in_progress)) + "...");
                bundle.putString("button_positive", "OK");

                intent2.putExtras(bundle);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent2);

                // Start an alarm for test server
                alarmTest = new Alarm((alarmContext, alarmIntent) ->
                {
                    Log.i(TAG, "Alarm for test server is triggered");

                    alarmTest = null;

                    sendMessage2Clients(Constant.MSG_SHOW_MESSAGE, 0, 0, getResources().getString(R.string.connection_failed) + " !");
                });

                alarmTest.start(context, 30000L, ACTION_ALARM_TEST);

                // Send an event to test the server
                Event launch = new Event(Event.TEST, "".getBytes(),
                        new Date().getTime(), 0,
                        CurrentLocation.getInstance().getTime(),
                        (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                        CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                launch.send();
            }

            // BP1 detection
            else if (intent.getAction().equals(ACTION_MENU_BP1))
            {
                Log.i(TAG, "BP1 is detected");

                // Return immediately if BP1 is locked
                if (Preferences.isLockBp1())
                {
                    return;
                }

                if (LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorDetectionMode() == 0)
                {
                    // Display a dialog while connecting
                    Intent    intentGps = new Intent(context, AlertDialogActivity.class);
                    Bundle    bundleGps = new Bundle();

                    if (intent.getStringExtra("title") != null)
                    {
                        bundleGps.putString("title",         intent.getStringExtra("title"));
                    }
                    else
                    {
                        bundleGps.putString("title",         "");
                    }

                    bundleGps.putString("message",         (context.getResources().getString(R.string.connection_in_progress)) + ". " +
                            (context.getResources().getString(R.string.please_wait)) + "...");
                    bundleGps.putString("button_positive", "OK");

                    intentGps.putExtras(bundleGps);
                    intentGps.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(intentGps);
                }

                Date currentDate = new Date();

                // BP1 event
                Event bp1 = new Event(Event.BP1, "".getBytes(), currentDate.getTime(), 0, CurrentLocation.getInstance().getTime(),
                                      (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                      CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                // Send BP1
                bp1.send();

                if (intent.getBooleanExtra("alarm", false))
                {
                    // Active mode alarm
                    if (ptiController != null)
                    {
                        ptiController.startModeAlarm();
                        ModeAlarmInfo.getInstance().setType(Event.BP1);
                        ModeAlarmInfo.getInstance().setSysDate(currentDate.getTime());
                    }
                }

                // Lock
                Preferences.setLockBp1(true);

                // Indoor/Outdoor
                if (LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorDetectionMode() > 0)
                {
                    // Check if a nearest beacon is detected
                    if (nearestBeacon == null)
                    {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_beacon_detected) + ". " +
                                getResources().getString(R.string.get_close_beacon_and_retry) + ".", Toast.LENGTH_LONG).show();

                        return;
                    }

                    Log.i(TAG, "Indoor is set manually");

                    // Set the state as INDOOR
                    indoorOutdoorStatus = STATUS_INDOOR;
                    Preferences.setIndoorOutdoorState(indoorOutdoorStatus);

                    // Indoor event
                    Event position = new Event(Event.INDOOR, "".getBytes(),
                            new Date().getTime(), 0,
                            CurrentLocation.getInstance().getTime(),
                            (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                            CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                    position.send();

                    if (LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorFeedbackEnable())
                    {
                        // INDOOR
                        ForegroundNotificationManager.getInstance().indoor();

                        sendMessage2Clients(Constant.MSG_STATUS_INDOOR, 0, 0, null);
                    }

                    // Sending beacon event
                    if (LoneWorkerParameters.getInstance(context).getIndoorBeaconEnable())
                    {
                        Event beaconEvent;

                        if (nearestBeacon.getBatteryLevel() == -1)
                        {
                            beaconEvent = new Event(Event.TAG, ("B" + (nearestBeacon.getUuid().substring(9))).getBytes(),
                                                    new Date().getTime(), 0,
                                                    CurrentLocation.getInstance().getTime(),
                                                    (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                                    CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                        }
                        else
                        {
                            beaconEvent = new Event(Event.TAG, ("B" + (nearestBeacon.getUuid().substring(9)) + ":" + nearestBeacon.getBatteryLevel()).getBytes(),
                                                    new Date().getTime(), 0,
                                                    CurrentLocation.getInstance().getTime(),
                                                    (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                                    CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                        }

                        beaconEvent.send();
                    }
                }

            }

            // BP2 detection
            else if (intent.getAction().equals(ACTION_MENU_BP2))
            {
                Log.i(TAG, "BP2 is detected");

                Date currentDate = new Date();

                // BP2 event
                Event bp2 = new Event(Event.BP2,   "".getBytes(),
                                      currentDate.getTime(), 0,
                                      CurrentLocation.getInstance().getTime(),
                                      (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                      CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                // Send BP2
                bp2.send();

                if (intent.getBooleanExtra("alarm", false))
                {
                    // Active mode alarm
                    if (ptiController != null)
                    {
                        ptiController.startModeAlarm();
                        ModeAlarmInfo.getInstance().setType(Event.BP2);
                        ModeAlarmInfo.getInstance().setSysDate(currentDate.getTime());
                    }
                }
            }

            // BP3 detection
            else if (intent.getAction().equals(ACTION_MENU_BP3))
            {
                Log.i(TAG, "BP3 is detected");

                Date currentDate = new Date();

                // BP3 event
                Event bp3 = new Event(Event.BP3,   "".getBytes(),
                                      currentDate.getTime(), 0,
                                      CurrentLocation.getInstance().getTime(),
                                      (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                      CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                // Send BP3
                bp3.send();

                if (intent.getBooleanExtra("alarm", false))
                {
                    // Active mode alarm
                    if (ptiController != null)
                    {
                        ptiController.startModeAlarm();
                        ModeAlarmInfo.getInstance().setType(Event.BP3);
                        ModeAlarmInfo.getInstance().setSysDate(currentDate.getTime());
                    }
                }

                // Indoor/Outdoor
                if (LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorDetectionMode() > 0)
                {
                    Log.i(TAG, "Outdoor is set manually");

                    // Set the state as OUTDOOR
                    indoorOutdoorStatus = STATUS_OUTDOOR;
                    Preferences.setIndoorOutdoorState(indoorOutdoorStatus);

                    // Reset and start the Beacon detector
                    if (LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorDetectionMode() == 1)
                    {
                        if (beaconLocationManager != null)
                        {
                            beaconLocationManager.stop();

                            nearestBeacon = null;

                            beaconLocationManager.start(500,
                                                        LoneWorkerParameters.getInstance().getIndoorBeaconRssiThreshold(),
                                                        LoneWorkerParameters.getInstance().getIndoorBeaconRssiAverage(),
                                                        LoneWorkerParameters.getInstance().getIndoorBeaconTimeout());
                        }
                    }

                    // Outdoor event
                    Event position = new Event(Event.OUTDOOR, "".getBytes(),
                                               new Date().getTime(), 0,
                                               CurrentLocation.getInstance().getTime(),
                                               (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                               CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                    position.send();

                    if (LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorFeedbackEnable())
                    {
                        // OUTDOOR
                        ForegroundNotificationManager.getInstance().outdoor();

                        sendMessage2Clients(Constant.MSG_STATUS_OUTDOOR, 0, 0, null);
                    }
                }
            }

            // BP4 detection
            else if (intent.getAction().equals(ACTION_MENU_BP4))
            {
                Log.i(TAG, "BP4 is detected");

                Date currentDate = new Date();

                // BP4 event
                Event bp4 = new Event(Event.BP4,   "".getBytes(),
                                      currentDate.getTime(), 0,
                                      CurrentLocation.getInstance().getTime(),
                                      (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                      CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                // Send BP4
                bp4.send();

                if (intent.getBooleanExtra("alarm", false))
                {
                    // Active mode alarm
                    if (ptiController != null)
                    {
                        ptiController.startModeAlarm();
                        ModeAlarmInfo.getInstance().setType(Event.BP4);
                        ModeAlarmInfo.getInstance().setSysDate(currentDate.getTime());
                    }
                }
            }

            // BP5 detection
            else if (intent.getAction().equals(ACTION_MENU_BP5))
            {
                Log.i(TAG, "BP5 is detected");

                Date currentDate = new Date();

                // BP5 event
                Event bp5 = new Event(Event.BP5,   "".getBytes(),
                                      currentDate.getTime(), 0,
                                      CurrentLocation.getInstance().getTime(),
                                      (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                      CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                // Send BP5
                bp5.send();

                if (intent.getBooleanExtra("alarm", false))
                {
                    // Active mode alarm
                    if (ptiController != null)
                    {
                        ptiController.startModeAlarm();
                        ModeAlarmInfo.getInstance().setType(Event.BP5);
                        ModeAlarmInfo.getInstance().setSysDate(currentDate.getTime());
                    }
                }
            }
            else if (intent.getAction().equals(ACTION_MESSENGER_CANCEL_NOTIFS))
            {
                Log.i(TAG, "cancel notification request from MESSENGER is detected");

                int notificationId = intent.getExtras().getInt("idfil", -1);
                if (notificationId!=-1) {
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(notificationId+100);
                }
            }

        }
    }

    /**
     * Handles push broadcasts by their action string; an action that matches none of the branches
     * is ignored.
     */
    private class PushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.miverel.esafemepro.PUSH_TOKEN")) {
                Log.i(TAG, "Push token is received");
                // The payload of the DATA event is the stored token prefixed with "TOKEN=", sent as
                // the default-charset bytes of that string.
                String token = "TOKEN=" + Preferences.getToken();
                // The location fields come from the CurrentLocation singleton as last known;
                // latitude and longitude are narrowed to float for the event.
                Event event = new Event(Event.DATA, token.getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                event.send();
            } else if (intent.getAction().equals(ACTION_PUSH_SYNCHRO)) {
                Log.i(TAG, "Push notification is synchro");
                // The SYNCHRO event carries an empty payload; only the timestamp and location
                // matter.
                Event event = new Event(Event.SYNCHRO, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                event.send();
            } else if (intent.getAction().equals(ACTION_PUSH_ALARM)) {
                Log.i(TAG, "Push alarm is received");
                PushAlarm pushAlarm = intent.getParcelableExtra("push_alarm");
                if (pushAlarm != null) {
                    // A push alarm is dropped unless alarms are allowed while charging or the
                    // battery is known to be unplugged; with no battery monitor and charging not
                    // allowed, it is always dropped.
                    if (ProParameters.getInstance().getPushAlarmEnableWhenCharging() || (batteryMonitor != null && !batteryMonitor.isPlugged())) {
                        // The alarm records the indoor state at receipt time, where 1 means
                        // indoor.
                        pushAlarm.setIndoor(indoorOutdoorStatus == STATUS_INDOOR);
                        PushAlarmHandler.savePushAlarm(context, pushAlarm, pushAlarmHandlerReceiver);
                        // The repeating check is created only once, on the first accepted alarm,
                        // and is not stopped here.
                        if (alarmCheckPushAlarms == null) {
                            alarmCheckPushAlarms = new Alarm((context1, intent1) -> PushAlarmHandler.loadPushAlarm(context1, pushAlarmHandlerReceiver));
                            // The first check runs 5000 ms after start, then again every 5000 ms.
                            alarmCheckPushAlarms.startRepeating(context, 5000L, 5000L, ACTION_ALARM_CHECK_PUSH_ALARMS);
                        }
                    }
                }
            } else if (intent.getAction().equals(ACTION_PUSH_INDOOR)) {
                Log.i(TAG, "Push indoor is received");
                // Indoor and outdoor pushes change the state only in detection modes 2 and 3; in
                // any other mode they are ignored.
                if (LoneWorkerParameters.getInstance().getLocationIndoorOutdoorDetectionMode() == 2 ||
                        LoneWorkerParameters.getInstance().getLocationIndoorOutdoorDetectionMode() == 3) {
                    indoorOutdoorStatus = STATUS_INDOOR;
                    // The state is persisted because the field is initialised from Preferences
                    // when the service is created.
                    Preferences.setIndoorOutdoorState(indoorOutdoorStatus);
                    // The notification and client message are only feedback; the state has already
                    // been stored whether or not feedback is enabled.
                    if (LoneWorkerParameters.getInstance().getLocationIndoorOutdoorFeedbackEnable()) {
                        ForegroundNotificationManager.getInstance().indoor();
                        sendMessage2Clients(Constant.MSG_STATUS_INDOOR, 0, 0, null);
                    }
                }
            } else if (intent.getAction().equals(ACTION_PUSH_OUTDOOR)) {
                Log.i(TAG, "Push outdoor is received");
                if (LoneWorkerParameters.getInstance().getLocationIndoorOutdoorDetectionMode() == 2 ||
                        LoneWorkerParameters.getInstance().getLocationIndoorOutdoorDetectionMode() == 3) {
                    indoorOutdoorStatus = STATUS_OUTDOOR;
                    Preferences.setIndoorOutdoorState(indoorOutdoorStatus);
                    if (LoneWorkerParameters.getInstance().getLocationIndoorOutdoorFeedbackEnable()) {
                        ForegroundNotificationManager.getInstance().outdoor();
                        sendMessage2Clients(Constant.MSG_STATUS_OUTDOOR, 0, 0, null);
                    }
                }
            } else if (intent.getAction().equals(ACTION_PUSH_STOP_MODE_ALARM_REMOTE)) {
                Log.i(TAG, "Push stop mode alarm remote is received");
                if (ptiController != null)
                    ptiController.stopModeAlarm("remote");
            }
        }
    }

    /**
     * On each screen-on, posts a dismissible unlock notification, but only while an MDM password
     * is set.
     */
    private class ScreenOnReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TextUtils.isEmpty(MdmParameters.getInstance().getPassword())) {
                notifUnlock = new Notification(context, 3);
                notifUnlock.setContentTitle(context.getResources().getString(R.string.slide_to_unlock));
                notifUnlock.setSmallIcon(R.drawable.ic_status_miverel);
                // Not ongoing, so the user can swipe it away, and the swipe fires the delete
                // intent below.
                notifUnlock.setOngoing(false);
                Intent delIntent = new Intent(context, UnlockService.class);
                delIntent.setAction("com.miverel.esafemepro.services.action.UNLOCK");
                delIntent.putExtra("com.miverel.esafemepro.services.extra.CODE", MdmParameters.getInstance().getPassword());
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1, so
                // the extra holds the password current at this screen-on.
                notifUnlock.setDeleteIntent(PendingIntent.getService(context, 1, delIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                notifUnlock.start();
            }
        }
    }

}
