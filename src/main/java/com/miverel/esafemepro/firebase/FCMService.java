/*
 * Turns incoming Firebase data messages into app-internal broadcasts. A message with a "command"
 * key maps to a fixed action. Otherwise, a message with an "alarm" key is delivered as a PushAlarm
 * only if MainService has a positive starting date and the message's "identification" timestamp is
 * later than that date. Each rejected alarm is logged with the outcome. A new token is stored in
 * Preferences before the token broadcast goes out.
 */
package com.miverel.esafemepro.firebase;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.models.PushAlarm;
import com.miverel.esafemepro.services.MainService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FCMService extends FirebaseMessagingService {
    private static final String TAG = FCMService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage != null && remoteMessage.getData() != null) {

            // The "command" key is checked first, so a message carrying both keys is treated as a
            // command and its alarm is ignored. A command matching none of the three cases is
            // dropped.
            if (remoteMessage.getData().get("command") != null) {

                if (remoteMessage.getData().get("command").equals("SYNCHRO")) {
                    sendBroadcast(new Intent("com.miverel.esafemepro.PUSH_SYNCHRO"));
                } else if (remoteMessage.getData().get("command").startsWith("BROWSER")) {
                    sendBroadcast(new Intent("com.miverel.esafemepro.BROWSER_PARAMETERS_UPDATED"));
                } else if (remoteMessage.getData().get("command").matches("INDOOR|OUTDOOR|STOP_MODE_ALARM_REMOTE")) {
                    sendBroadcast(new Intent("com.miverel.esafemepro.PUSH_" + remoteMessage.getData().get("command")));
                }

            } else if (remoteMessage.getData().get("alarm") != null) {
                if (MainService.getStartingDate() > 0) {
                    // The identification is read as 16 digits, from year down to seconds, followed
                    // by two digits that SimpleDateFormat takes as a millisecond count, so a
                    // trailing "50" adds 50 ms, not 500. UTC is forced so the result compares
                    // directly with the epoch-millisecond starting date.
                    DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSS");
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));

                    try {
                        long sentTime = df.parse(remoteMessage.getData().get("identification")).getTime();

                        // Check the sent time is after the service started, if not drop it
                        if (sentTime > MainService.getStartingDate()) {

                            // Alarms of type 2 are dropped silently
                            if (remoteMessage.getData().get("alarm").equals("2")) {
                                return;
                            }
                            Log.i(TAG, "MainService.getStartingDate()=" + Epoch2DateString(MainService.getStartingDate())
                                    + " SentTime=" + Epoch2DateString(sentTime) +
                                    " content=" + remoteMessage.getData() + " => DELIVERED");
                            // MainService's PushReceiver reads the whole alarm as a PushAlarm
                            // under "push_alarm".
                            PushAlarm pushAlarm = new PushAlarm(remoteMessage.getData());
                            pushAlarm.setMetadata(remoteMessage.getData().toString());
                            Intent intent = new Intent("com.miverel.esafemepro.PUSH_ALARM");
                            intent.putExtra("push_alarm", pushAlarm);
                            sendBroadcast(intent);

                        } else {
                            Log.i(TAG, "MainService.getStartingDate()=" + Epoch2DateString(MainService.getStartingDate())
                                    + " SentTime=" + Epoch2DateString(sentTime) +
                                    " content=" + remoteMessage.getData() + " => NOT DELIVERED");
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        Log.i(TAG, "MainService.getStartingDate()=" + Epoch2DateString(MainService.getStartingDate())
                                + " content=" + remoteMessage.getData() + " => NOT DELIVERED");
                    }
                } else {
                    Log.i(TAG, "MainService.getStartingDate()=" + Epoch2DateString(MainService.getStartingDate()) +
                            " content=" + remoteMessage.getData() + " => NOT DELIVERED");
                }
            }
        }
    }

    /**
     * firebase-messaging hands a new token here; MainService sends the stored one on PUSH_TOKEN.
     */
    @Override
    public void onNewToken(String token) {
        // Storing the token before the broadcast means a receiver reacting to PUSH_TOKEN already
        // finds the new token in Preferences.
        Preferences.setToken(token);
        sendBroadcast(new Intent("com.miverel.esafemepro.PUSH_TOKEN"));
    }

    private static String Epoch2DateString(long epochInMilliseconds) {
        // Formats in the device's default time zone, so logged times can differ from the UTC
        // identification string; it is used only for log lines.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return sdf.format(new Date(epochInMilliseconds));
    }
}
