package com.miverel.esafemepro.services;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64InputStream;
import android.widget.Toast;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.Preferences;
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
import com.miverel.esafemepro.models.MdmParameters;
import com.miverel.esafemepro.models.MenuParameters;
import com.miverel.esafemepro.models.ProParameters;
import com.miverel.esafemepro.models.ScalesParameters;
import com.miverel.esafemepro.pti.PtiController;
import com.miverel.esafemepro.utils.Alarm;
import com.miverel.esafemepro.utils.DataConnectionListener;
import com.miverel.esafemepro.utils.FileUtils;
import com.miverel.esafemepro.utils.Log;
import com.miverel.esafemepro.utils.PackageUtil;
import com.miverel.esafemepro.utils.SettingsManageable;
import com.miverel.esafemepro.utils.Speaker;
import com.miverel.esafemepro.utils.StringParser;
import com.miverel.pti.battery.BatteryListener;
import com.miverel.pti.tracker.Tracker;
import com.miverel.pti.tracker.TrackerListener;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;

public class MainService extends Service implements ComProtocolManager.IComProtocolManagerListener, SMSManager.ISMSListener, TagDetector.ITagListener,
        LocationManager.ILocationListener, NotificationsMonitor.INotificationsMonitorListener, BatteryListener,
        TrackerListener, PtiController.IPtiListener, BeaconLocationManager.IBeaconLocationListener, WifiDetector.IWifiListener,
        SettingsManageable.ISettingsListener, DataConnectionListener.IDataConnectionListener,PushAlarmHandlerReceiver.Receiver, MqttCallbackExtended {

    // Constants
    private static final String TAG;

    // Attributes
    private ArrayList<Messenger> clients = new ArrayList<>();
    private LocationManager locationManager;
    private Tracker tracker;
    private PtiController ptiController;
    private static long startingDate = 0;
    private Speaker speaker;
    private Alarm alarmTest = null;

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
            ptiController = null;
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

        Pattern pMov_Pattern = Pattern.compile("TRACKING=(\\d+),(\\d+)");
        Matcher pMovMatcher;

        if (cmd.equals("OK")) {
            if (Preferences.isLockBp1()) {
                sendMessage2Clients(19, 0, 0, null);
                Preferences.setLockBp1(false);
            }
            if (alarmTest != null) {
                alarmTest.cancel(this);
                alarmTest = null;
                sendMessage2Clients(11, 0, 0, getResources().getString(R.string.connection_success) + ".");
            }

            if (startingDate == 0) {
                Event event = new Event(50, "GETUTCTIME".getBytes(), new Date().getTime(), 0,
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
                        new Event(50, "OKCONFIGPRO".getBytes(),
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
                        new Event(50, "OKCONFIGLONEWORKER".getBytes(),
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
                        new Event(50, "OKCONFIGMDM".getBytes(),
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
                        new Event(50, "OKCONFIGMENU".getBytes(),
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
                new Event(50, "OKCONFIGMAM".getBytes(),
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
                    new Event(50, "SETTIMER=0".getBytes(),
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
                new Event(11, "".getBytes(),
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
            sendMessage2Clients(49, 0, 0, null);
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

            new Event(50, content, new Date().getTime(), 0,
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
                    (new ByteArrayInputStream(xml.getBytes()) {
                    }), false)) {
                ScalesParameters.getInstance().load();
            }
        }
        // Asked to subscribe to user tracking events
        else if ((pMovMatcher = pMov_Pattern.matcher(cmd)).matches()) {
            String trackNumberFormat = pMovMatcher.group(1);
            String time = pMovMatcher.group(2);
            if ((time != null) && (trackNumberFormat != null)) {
                Tracker tracker = new Tracker();
                tracker.addListener(new TrackerListener() {
                    @Override
                    public void onTrackDetected() {
                        Log.i(TAG, "Track by event is detected");
                        new Event(6, "".getBytes(),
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

                if (!tracker.startForALimitedTime(Integer.parseInt(time), Integer.parseInt(trackNumberFormat))) {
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
        if (cmd.startsWith("SYNC=") && cmd.length() > 5) {
            String address = cmd.substring(5);
            String server = getIp(address);
            int port = getPort(address);

            if (!server.equals("") && port != -1) {
                new Event(11, "".getBytes(),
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
                    clients.get(i).send(Message.obtain(null, 14, -1, 0, b));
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
            sendMessage2Clients(49, 0, 0, null);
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
    }
}
