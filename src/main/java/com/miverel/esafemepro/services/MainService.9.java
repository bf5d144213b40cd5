package com.miverel.esafemepro.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import com.miverel.esafemepro.R;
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
import com.miverel.esafemepro.models.CurrentLocation;
import com.miverel.esafemepro.models.Event;
import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.models.MdmParameters;
import com.miverel.esafemepro.models.ProParameters;
import com.miverel.esafemepro.models.PushAlarm;
import com.miverel.esafemepro.pti.PtiController;
import com.miverel.esafemepro.utils.Alarm;
import com.miverel.esafemepro.utils.DataConnectionListener;
import com.miverel.esafemepro.utils.Log;
import com.miverel.esafemepro.utils.Notification;
import com.miverel.esafemepro.utils.SettingsManageable;
import com.miverel.pti.battery.BatteryListener;
import com.miverel.pti.battery.BatteryMonitor;
import com.miverel.pti.tracker.TrackerListener;
import java.util.Date;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;

public class MainService extends Service implements ComProtocolManager.IComProtocolManagerListener, SMSManager.ISMSListener, TagDetector.ITagListener, LocationManager.ILocationListener, NotificationsMonitor.INotificationsMonitorListener, BatteryListener, TrackerListener, PtiController.IPtiListener, BeaconLocationManager.IBeaconLocationListener, WifiDetector.IWifiListener, SettingsManageable.ISettingsListener, DataConnectionListener.IDataConnectionListener, PushAlarmHandlerReceiver.Receiver, MqttCallbackExtended {

    private static final String TAG;
    private BatteryMonitor batteryMonitor;
    private Notification notifUnlock;
    private PtiController ptiController;
    private PushAlarmHandlerReceiver pushAlarmHandlerReceiver;
    // 1 = indoor, 0 = outdoor
    private int indoorOutdoorStatus = Preferences.getIndoorOutdoorState();
    private Alarm alarmCheckPushAlarms = null;

    /**
     * Handles push broadcasts by their action string; an action that matches none of the branches
     * is ignored.
     */
    private class PushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.miverel.esafemepro.PUSH_TOKEN")) {
                Log.i(TAG, "Push token is received");
                // The payload of event 50 is the stored token prefixed with "TOKEN=", sent as the
                // default-charset bytes of that string.
                String token = "TOKEN=" + Preferences.getToken();
                // The location fields come from the CurrentLocation singleton as last known;
                // latitude and longitude are narrowed to float for the event.
                Event event = new Event(50, token.getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                event.send();
            } else if (intent.getAction().equals("com.miverel.esafemepro.PUSH_SYNCHRO")) {
                Log.i(TAG, "Push notification is synchro");
                // Event 11 carries an empty payload; only the timestamp and location matter.
                Event event = new Event(11, "".getBytes(), new Date().getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                event.send();
            } else if (intent.getAction().equals("com.miverel.esafemepro.PUSH_ALARM")) {
                Log.i(TAG, "Push alarm is received");
                PushAlarm pushAlarm = intent.getParcelableExtra("push_alarm");
                if (pushAlarm != null) {
                    // A push alarm is dropped unless alarms are allowed while charging or the
                    // battery is known to be unplugged; with no battery monitor and charging not
                    // allowed, it is always dropped.
                    if (ProParameters.getInstance().getPushAlarmEnableWhenCharging() || (batteryMonitor != null && !batteryMonitor.isPlugged())) {
                        // The alarm records the indoor state at receipt time, where 1 means
                        // indoor.
                        pushAlarm.setIndoor(indoorOutdoorStatus == 1);
                        PushAlarmHandler.savePushAlarm(context, pushAlarm, pushAlarmHandlerReceiver);
                        // The repeating check is created only once, on the first accepted alarm,
                        // and is not stopped here.
                        if (alarmCheckPushAlarms == null) {
                            alarmCheckPushAlarms = new Alarm((context1, intent1) -> PushAlarmHandler.loadPushAlarm(context1, pushAlarmHandlerReceiver));
                            // The first check runs 5000 ms after start, then again every 5000 ms.
                            alarmCheckPushAlarms.startRepeating(context, 5000L, 5000L, "com.miverel.esafemepro.ALARM_CHECK_PUSH_ALARMS");
                        }
                    }
                }
            } else if (intent.getAction().equals("com.miverel.esafemepro.PUSH_INDOOR")) {
                Log.i(TAG, "Push indoor is received");
                // Indoor and outdoor pushes change the state only in detection modes 2 and 3; in
                // any other mode they are ignored.
                if (LoneWorkerParameters.getInstance().getLocationIndoorOutdoorDetectionMode() == 2 ||
                        LoneWorkerParameters.getInstance().getLocationIndoorOutdoorDetectionMode() == 3) {
                    indoorOutdoorStatus = 1;
                    // The state is persisted because the field is initialised from Preferences
                    // when the service is created.
                    Preferences.setIndoorOutdoorState(indoorOutdoorStatus);
                    // The notification and client message are only feedback; the state has already
                    // been stored whether or not feedback is enabled.
                    if (LoneWorkerParameters.getInstance().getLocationIndoorOutdoorFeedbackEnable()) {
                        ForegroundNotificationManager.getInstance().indoor();
                        sendMessage2Clients(30, 0, 0, null);
                    }
                }
            } else if (intent.getAction().equals("com.miverel.esafemepro.PUSH_OUTDOOR")) {
                Log.i(TAG, "Push outdoor is received");
                if (LoneWorkerParameters.getInstance().getLocationIndoorOutdoorDetectionMode() == 2 ||
                        LoneWorkerParameters.getInstance().getLocationIndoorOutdoorDetectionMode() == 3) {
                    indoorOutdoorStatus = 0;
                    Preferences.setIndoorOutdoorState(indoorOutdoorStatus);
                    if (LoneWorkerParameters.getInstance().getLocationIndoorOutdoorFeedbackEnable()) {
                        ForegroundNotificationManager.getInstance().outdoor();
                        sendMessage2Clients(31, 0, 0, null);
                    }
                }
            } else if (intent.getAction().equals("com.miverel.esafemepro.PUSH_STOP_MODE_ALARM_REMOTE")) {
                Log.i(TAG, "Push stop mode alarm remote is received");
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
