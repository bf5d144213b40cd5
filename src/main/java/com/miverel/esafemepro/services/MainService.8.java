package com.miverel.esafemepro.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.widget.Toast;
import com.miverel.esafemepro.R;
import com.miverel.esafemepro.activities.AlertDialogActivity;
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
import com.miverel.esafemepro.pti.PtiController;
import com.miverel.esafemepro.utils.Alarm;
import com.miverel.esafemepro.utils.DataConnectionListener;
import com.miverel.esafemepro.utils.Log;
import com.miverel.esafemepro.utils.PackageUtil;
import com.miverel.esafemepro.utils.SettingsManageable;
import com.miverel.pti.battery.BatteryListener;
import com.miverel.pti.tracker.TrackerListener;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;

public class MainService extends Service implements                         ComProtocolManager.IComProtocolManagerListener,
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
                                                                            MqttCallbackExtended
{
    private        static final String  TAG;

    // Pti controller
    private PtiController ptiController;

    // Beacon location manager
    private BeaconLocationManager beaconLocationManager;

    // Indoor/Outdoor variables
    private int indoorOutdoorStatus = Preferences.getIndoorOutdoorState();
    private Beacon nearestBeacon;;

    private Alarm                       alarmTest = null;

    public class LocalBinder extends Binder
    {
        public MainService getService()
        {
            return MainService.this;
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
            if (intent.getAction().equals("com.miverel.esafemepro.PICTURE"))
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

                        dataStream.readFully(dataBuffer);
                        dataStream.close();

                        ByteArrayOutputStream bufferTmp = new ByteArrayOutputStream( );

                        bufferTmp.write("PICTURE=".getBytes());
                        bufferTmp.write(dataBuffer);

                        // Picture event
                        Event picture = new Event(27, "".getBytes(),
                                                  new Date().getTime(), 0,
                                                  CurrentLocation.getInstance().getTime(),
                                                  (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                                  CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                        Event pictureEvent =   new Event(50,   bufferTmp.toByteArray(),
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
            else if (intent.getAction().equals("com.miverel.esafemepro.TEXT"))
            {
                String stringTmp = intent.getStringExtra("text");

                if (stringTmp != null)
                {
                    ByteArrayOutputStream bufferTmp = new ByteArrayOutputStream();

                    try
                    {
                        bufferTmp.write(("TEXT=" + stringTmp).getBytes());

                        // Text event
                        Event text = new Event(28,   "".getBytes(),
                                               new Date().getTime(), 0,
                                               CurrentLocation.getInstance().getTime(),
                                               (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                               CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                        Event textEvent = new Event(50,   bufferTmp.toByteArray(),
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
            else if (intent.getAction().equals("com.miverel.esafemepro.ADDRESS"))
            {
                String stringTmp = intent.getStringExtra("address");

                if (stringTmp != null)
                {
                    // Address event
                    Event address = new Event(29, "".getBytes(),
                                              new Date().getTime(), 0,
                                              CurrentLocation.getInstance().getTime(),
                                              (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                              CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                    Event addressEvent =  new Event(50,   ("ADDRESS=" + stringTmp).getBytes(),
                                                    new Date().getTime(), 0,
                                                    CurrentLocation.getInstance().getTime(),
                                                    (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                                    CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                    // Send Address
                    address.send();
                    addressEvent.send();

                    // Launch external application
                    PackageUtil.launch(context, "com.miverel.esafeme.loneworker");
                }
            }

            // Guard checkpoint
            else if (intent.getAction().equals("com.miverel.esafemepro.GUARD"))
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

                            dataStream.readFully(dataBuffer);
                            dataStream.close();

                            bufferTmp.write(dataBuffer);
                        }

                        // Guard checkpoint event
                        Event guardcheckpoint = new Event(30,   "".getBytes(),
                                                          new Date().getTime(), 0,
                                                          CurrentLocation.getInstance().getTime(),
                                                          (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                                          CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                        Event guardcheckpointEvent =   new Event(50,   bufferTmp.toByteArray(),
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
            else if (intent.getAction().equals("com.miverel.esafemepro.FORMS"))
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

                        dataStream.readFully(dataBuffer);
                        dataStream.close();

                        ByteArrayOutputStream bufferTmp = new ByteArrayOutputStream();

                        bufferTmp.write("FORMS=".getBytes());
                        bufferTmp.write(dataBuffer);

                        // Forms event
                        Event forms = new Event(31,   "".getBytes(),
                                                new Date().getTime(), 0,
                                                CurrentLocation.getInstance().getTime(),
                                                (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                                CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                        Event formsEvent = new Event(50,   bufferTmp.toByteArray(),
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
            else if (intent.getAction().equals("com.miverel.esafeme.menu.TEST"))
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

                    sendMessage2Clients(11, 0, 0, getResources().getString(R.string.connection_failed) + " !");
                });

                alarmTest.start(context, 30000L, "com.miverel.esafemepro.ALARM_TEST");

                // Send an event to test the server
                Event launch = new Event(26, "".getBytes(),
                        new Date().getTime(), 0,
                        CurrentLocation.getInstance().getTime(),
                        (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                        CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                launch.send();
            }

            // BP1 detection
            else if (intent.getAction().equals("com.miverel.esafeme.menu.BP1"))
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
                Event bp1 = new Event(7, "".getBytes(), currentDate.getTime(), 0, CurrentLocation.getInstance().getTime(),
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
                        ModeAlarmInfo.getInstance().setType(7);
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
                    indoorOutdoorStatus = 1;
                    Preferences.setIndoorOutdoorState(indoorOutdoorStatus);

                    // Indoor event
                    Event position = new Event(41, "".getBytes(),
                            new Date().getTime(), 0,
                            CurrentLocation.getInstance().getTime(),
                            (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                            CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                    position.send();

                    if (LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorFeedbackEnable())
                    {
                        // INDOOR
                        ForegroundNotificationManager.getInstance().indoor();

                        sendMessage2Clients(30, 0, 0, null);
                    }

                    // Sending beacon event
                    if (LoneWorkerParameters.getInstance(context).getIndoorBeaconEnable())
                    {
                        Event beaconEvent;

                        if (nearestBeacon.getBatteryLevel() == -1)
                        {
                            beaconEvent = new Event(10, ("B" + (nearestBeacon.getUuid().substring(9))).getBytes(),
                                                    new Date().getTime(), 0,
                                                    CurrentLocation.getInstance().getTime(),
                                                    (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                                    CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                        }
                        else
                        {
                            beaconEvent = new Event(10, ("B" + (nearestBeacon.getUuid().substring(9)) + ":" + nearestBeacon.getBatteryLevel()).getBytes(),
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
            else if (intent.getAction().equals("com.miverel.esafeme.menu.BP2"))
            {
                Log.i(TAG, "BP2 is detected");

                Date currentDate = new Date();

                // BP2 event
                Event bp2 = new Event(24,   "".getBytes(),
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
                        ModeAlarmInfo.getInstance().setType(24);
                        ModeAlarmInfo.getInstance().setSysDate(currentDate.getTime());
                    }
                }
            }

            // BP3 detection
            else if (intent.getAction().equals("com.miverel.esafeme.menu.BP3"))
            {
                Log.i(TAG, "BP3 is detected");

                Date currentDate = new Date();

                // BP3 event
                Event bp3 = new Event(43,   "".getBytes(),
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
                        ModeAlarmInfo.getInstance().setType(43);
                        ModeAlarmInfo.getInstance().setSysDate(currentDate.getTime());
                    }
                }

                // Indoor/Outdoor
                if (LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorDetectionMode() > 0)
                {
                    Log.i(TAG, "Outdoor is set manually");

                    // Set the state as OUTDOOR
                    indoorOutdoorStatus = 0;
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
                    Event position = new Event(42, "".getBytes(),
                                               new Date().getTime(), 0,
                                               CurrentLocation.getInstance().getTime(),
                                               (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(),
                                               CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");

                    position.send();

                    if (LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorFeedbackEnable())
                    {
                        // OUTDOOR
                        ForegroundNotificationManager.getInstance().outdoor();

                        sendMessage2Clients(31, 0, 0, null);
                    }
                }
            }

            // BP4 detection
            else if (intent.getAction().equals("com.miverel.esafeme.menu.BP4"))
            {
                Log.i(TAG, "BP4 is detected");

                Date currentDate = new Date();

                // BP4 event
                Event bp4 = new Event(44,   "".getBytes(),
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
                        ModeAlarmInfo.getInstance().setType(44);
                        ModeAlarmInfo.getInstance().setSysDate(currentDate.getTime());
                    }
                }
            }

            // BP5 detection
            else if (intent.getAction().equals("com.miverel.esafeme.menu.BP5"))
            {
                Log.i(TAG, "BP5 is detected");

                Date currentDate = new Date();

                // BP5 event
                Event bp5 = new Event(45,   "".getBytes(),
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
                        ModeAlarmInfo.getInstance().setType(45);
                        ModeAlarmInfo.getInstance().setSysDate(currentDate.getTime());
                    }
                }
            }
            else if (intent.getAction().equals("com.miverel.esafeme.messenger.CANCEL_NOTIFS"))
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

}
