/*
 * Turns queued push-alarm bundles into prealarm broadcasts, one at a time, in arrival order. Each
 * incoming bundle is appended to a FIFO queue, and the bundle at the head is translated into a
 * fresh bundle of display, sound and behaviour settings, which is sent as a START_PREALARM
 * broadcast. A repeating timer re-sends the head every time it fires until remove() empties the
 * queue, and the timer is then cancelled. The queue and the timer reference are shared by add(),
 * remove() and the timer callback without synchronisation.
 */
package com.miverel.esafemepro.managers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;

import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.models.RawSoundFiles;
import com.miverel.esafemepro.utils.Alarm;

import java.util.LinkedList;
import java.util.Queue;

public class PushAlarmQueue {

    /**
     * Action name handed to the repeating timer; it is used only when add() creates that timer.
     */
    private static final String ACTION_ALARM_CHECK_PUSH_ALARMS = "com.miverel.esafemepro.ALARM_CHECK_PUSH_ALARMS";

    /**
     * FIFO of raw push bundles. The head is the one being broadcast; only add() appends and only
     * remove() drops the head.
     */
    private Queue<Bundle> queue = new LinkedList<>();
    /**
     * Null means no timer is running. add() creates it, and show() cancels it and resets it to
     * null once the queue is empty, so the next add() starts a new one.
     */
    private Alarm alarmCheckPushAlarms = null;
    private Context context;

    /**
     * The context is reused for the timer, the broadcasts and the lone-worker parameter lookup.
     */
    public PushAlarmQueue(Context context) {
        this.context = context;
    }

    /**
     * Queues the bundle and broadcasts immediately. The same bundle added twice is queued twice.
     */
    public void add(Bundle bundle) {
        queue.add(bundle);
        // show() peeks rather than polls, so if older bundles are still queued this re-sends the
        // old head, not the new bundle.
        show();

        // The timer is created only for the first bundle after an idle period. Later adds rely on
        // the timer already running.
        if (alarmCheckPushAlarms == null) {
            alarmCheckPushAlarms = new Alarm(new Alarm.AlarmReceiverCallback() {
                @Override
                public void onAlarmReceived(Context context, Intent intent) {
                    // Each tick re-broadcasts the current head, so an unacknowledged prealarm
                    // keeps being re-sent.
                    show();
                }
            });
            alarmCheckPushAlarms.startRepeating(context, 5_000L, 5_000L, ACTION_ALARM_CHECK_PUSH_ALARMS);
        }
    }

    /**
     * Drops the head and broadcasts the next one, or stops the timer if none remain.
     * LinkedList.remove() throws NoSuchElementException on an empty queue, so this must follow a
     * matching add().
     */
    public void remove() {
        queue.remove();
        show();
    }

    /**
     * Builds the outgoing bundle field by field from the head. Missing or unparsable inputs are
     * skipped, so the receiver only gets keys that parsed. An empty queue goes to the timer-cancel
     * branch instead.
     */
    private void show() {
        if (queue != null) {
            Bundle messageBundle = queue.peek();
            if (messageBundle != null) {

                // A new bundle is built rather than forwarding the push bundle, because key names
                // and value types differ, for example "title" becomes "title_text".
                Bundle pushAlarmNotificationBundle = new Bundle();

                String titleColor = messageBundle.getString("title_color");
                String titleBackground = messageBundle.getString("title_background");
                String titleSize = messageBundle.getString("title_size");
                String titleStyle = messageBundle.getString("title_style");
                if (messageBundle.getString("title") != null) {
                    pushAlarmNotificationBundle.putString("title_text", messageBundle.getString("title"));
                }
                if (titleColor != null) {
                    try {
                        // RGB hex string turned into an opaque ARGB color
                        pushAlarmNotificationBundle.putInt("title_color", Integer.parseInt(titleColor, 16) - 16777216);
                    } catch (NumberFormatException e) {
                    }
                }
                if (titleBackground != null) {
                    try {
                        // Same conversion as above. "FFFFFF" parses to 16777215, and subtracting
                        // 16777216 gives -1, which is 0xFFFFFFFF, opaque white. Input such as
                        // "80FF0000" exceeds int range, and an empty or "#"-prefixed string does
                        // not parse, so the key is left out.
                        pushAlarmNotificationBundle.putInt("title_background", Integer.parseInt(titleBackground, 16) - 16777216);
                    } catch (NumberFormatException e) {
                    }
                }
                if (titleSize != null) {
                    try {
                        // Size is parsed as a decimal float, for example "18.5". Text that does
                        // not parse is ignored.
                        pushAlarmNotificationBundle.putFloat("title_size", Float.parseFloat(titleSize));
                    } catch (NumberFormatException e) {
                    }
                }
                // Only these four exact lowercase spellings map to a Typeface constant. "Bold" or
                // any other value leaves "title_style" unset.
                if (titleStyle != null && titleStyle.equals("normal")) {
                    pushAlarmNotificationBundle.putInt("title_style", Typeface.NORMAL);
                } else if (titleStyle != null && titleStyle.equals("bold")) {
                    pushAlarmNotificationBundle.putInt("title_style", Typeface.BOLD);
                } else if (titleStyle != null && titleStyle.equals("italic")) {
                    pushAlarmNotificationBundle.putInt("title_style", Typeface.ITALIC);
                } else if (titleStyle != null && titleStyle.equals("bold italic")) {
                    pushAlarmNotificationBundle.putInt("title_style", Typeface.BOLD_ITALIC);
                }

                String messageColor = messageBundle.getString("message_color");
                String messageBackground = messageBundle.getString("message_background");
                String messageSize = messageBundle.getString("message_size");
                String messageStyle = messageBundle.getString("message_style");
                if (messageBundle.getString("message") != null) {
                    pushAlarmNotificationBundle.putString("message_text", messageBundle.getString("message"));
                }
                if (messageColor != null) {
                    try {
                        pushAlarmNotificationBundle.putInt("message_color", Integer.parseInt(messageColor, 16) - 16777216);
                    } catch (NumberFormatException e) {
                    }
                }
                if (messageBackground != null) {
                    try {
                        pushAlarmNotificationBundle.putInt("message_background", Integer.parseInt(messageBackground, 16) - 16777216);
                    } catch (NumberFormatException e) {
                    }
                }
                if (messageSize != null) {
                    try {
                        pushAlarmNotificationBundle.putFloat("message_size", Float.parseFloat(messageSize));
                    } catch (NumberFormatException e) {
                    }
                }
                if (messageStyle != null && messageStyle.equals("normal")) {
                    pushAlarmNotificationBundle.putInt("message_style", Typeface.NORMAL);
                } else if (messageStyle != null && messageStyle.equals("bold")) {
                    pushAlarmNotificationBundle.putInt("message_style", Typeface.BOLD);
                } else if (messageStyle != null && messageStyle.equals("italic")) {
                    pushAlarmNotificationBundle.putInt("message_style", Typeface.ITALIC);
                } else if (messageStyle != null && messageStyle.equals("bold italic")) {
                    pushAlarmNotificationBundle.putInt("message_style", Typeface.BOLD_ITALIC);
                }

                String buttonACKColor = messageBundle.getString("button_ack_color");
                String buttonACKBackground = messageBundle.getString("button_ack_background");
                // The acknowledge button's text and colours are passed on under the "slider1"
                // keys, and the negative button's under "slider2".
                if (messageBundle.getString("button_ack") != null) {
                    pushAlarmNotificationBundle.putString("slider1_text", messageBundle.getString("button_ack"));
                }
                if (buttonACKColor != null) {
                    try {
                        pushAlarmNotificationBundle.putInt("slider1_color", Integer.parseInt(buttonACKColor, 16) - 16777216);
                    } catch (NumberFormatException e) {
                    }
                }
                if (buttonACKBackground != null) {
                    try {
                        pushAlarmNotificationBundle.putInt("slider1_background", Integer.parseInt(buttonACKBackground, 16) - 16777216);
                    } catch (NumberFormatException e) {
                    }
                }

                String buttonNACKColor = messageBundle.getString("button_nack_color");
                String buttonNACKBackground = messageBundle.getString("button_nack_background");
                if (messageBundle.getString("button_nack") != null) {
                    pushAlarmNotificationBundle.putString("slider2_text", messageBundle.getString("button_nack"));
                }
                if (buttonNACKColor != null) {
                    try {
                        pushAlarmNotificationBundle.putInt("slider2_color", Integer.parseInt(buttonNACKColor, 16) - 16777216);
                    } catch (NumberFormatException e) {
                    }
                }
                if (buttonNACKBackground != null) {
                    try {
                        pushAlarmNotificationBundle.putInt("slider2_background", Integer.parseInt(buttonNACKBackground, 16) - 16777216);
                    } catch (NumberFormatException e) {
                    }
                }

                // The "alarm" flag is "1" for true; absent or any other value is false. It
                // supplies the defaults for the volume, vibration, flash and mute options below.
                boolean isAlarm = messageBundle.getString("alarm", "0").equals("1");

                String duration = messageBundle.getString("duration");
                if (duration != null) {
                    try {
                        // Duration is read as a decimal integer and sent as "timeout". Hex or
                        // fractional text is dropped.
                        pushAlarmNotificationBundle.putInt("timeout", Integer.parseInt(duration));
                    } catch (NumberFormatException e) {
                    }
                }

                // An explicit "volume_max" wins. Otherwise it follows isAlarm; for example
                // alarm="1" with no "volume_max" key gives true.
                pushAlarmNotificationBundle.putBoolean("volume_max", messageBundle.getString("volume_max", isAlarm ? "1" : "0").equals("1"));

                String sound = messageBundle.getString("sound");
                if (sound != null) {
                    try {
                        // An explicit sound number goes through RawSoundFiles.get(). If it is not
                        // an integer, no "sound" key is sent at all, and the alarm default below
                        // is not used.
                        pushAlarmNotificationBundle.putInt("sound", RawSoundFiles.get(Integer.parseInt(sound)));
                    } catch (NumberFormatException e) {
                    }
                } else {
                    int alarmSound = isAlarm ? LoneWorkerParameters.getInstance(context).getPrealarmSound() : -1; // Pre-alarm sound or -1 if not an alarm
                    pushAlarmNotificationBundle.putInt("sound", RawSoundFiles.get(alarmSound));
                }

                // Same default rule as volume: true for alarms unless the push sets "vibrator" to
                // something other than "1".
                pushAlarmNotificationBundle.putBoolean("vibrator", messageBundle.getString("vibrator", isAlarm ? "1" : "0").equals("1"));

                pushAlarmNotificationBundle.putBoolean("flash_camera", messageBundle.getString("flash_camera", isAlarm ? "1" : "0").equals("1"));

                pushAlarmNotificationBundle.putBoolean("flash_screen", messageBundle.getString("flash_screen", isAlarm ? "1" : "0").equals("1"));

                String buttonMuteBackground = messageBundle.getString("button_mute_background");
                String buttonMuteIconColor = messageBundle.getString("button_mute_icon_color");

                // Mute button visibility defaults to isAlarm. Its colours are parsed the same way
                // as the title colours.
                pushAlarmNotificationBundle.putBoolean("button_mute", messageBundle.getString("button_mute", isAlarm ? "1" : "0").equals("1"));
                if (buttonMuteBackground != null) {
                    try {
                        pushAlarmNotificationBundle.putInt("button_mute_background", Integer.parseInt(buttonMuteBackground, 16) - 16777216);
                    } catch (NumberFormatException e) {
                    }
                }
                if (buttonMuteIconColor != null) {
                    try {
                        pushAlarmNotificationBundle.putInt("button_mute_icon_color", Integer.parseInt(buttonMuteIconColor, 16) - 16777216);
                    } catch (NumberFormatException e) {
                    }
                }

                // Map button colours are optional. No flag here controls whether the map button is
                // shown.
                String buttonMapBackground = messageBundle.getString("button_map_background");
                String buttonMapIconColor = messageBundle.getString("button_map_icon_color");
                if (buttonMapBackground != null) {
                    try {
                        pushAlarmNotificationBundle.putInt("button_map_background", Integer.parseInt(buttonMapBackground, 16) - 16777216);
                    } catch (NumberFormatException e) {
                    }
                }
                if (buttonMapIconColor != null) {
                    try {
                        pushAlarmNotificationBundle.putInt("button_map_icon_color", Integer.parseInt(buttonMapIconColor, 16) - 16777216);
                    } catch (NumberFormatException e) {
                    }
                }

                // The fields from here on are fixed and ignore the push contents. The progress
                // circle is always turned off.
                pushAlarmNotificationBundle.putBoolean("show_circle_progress", false);

                // Constant message identifiers sent on every broadcast, whatever the push
                // contained.
                pushAlarmNotificationBundle.putInt("msg_slide_complete", 28);
                pushAlarmNotificationBundle.putInt("msg_slide_complete2", 29);
                pushAlarmNotificationBundle.putInt("msg_timeout", 29);

                // Metadata is passed through unchanged, or as an empty string when absent.
                pushAlarmNotificationBundle.putString("metadata", messageBundle.getString("metadata", ""));

                // Unlike the other fields, "indoor" is read as a boolean rather than a "1"/"0"
                // string.
                pushAlarmNotificationBundle.putBoolean("indoor", messageBundle.getBoolean("indoor", false));

                // Implicit broadcast carrying the assembled extras. Whatever listens for
                // START_PREALARM draws the prealarm, and this class never hears back from it.
                Intent intent = new Intent("com.miverel.esafemepro.START_PREALARM");
                intent.putExtras(pushAlarmNotificationBundle);
                context.sendBroadcast(intent);
            } else {
                // Reached when the queue is empty, after the last remove() or on a timer tick.
                // Cancelling here and nulling the reference lets a later add() restart the timer.
                if (alarmCheckPushAlarms != null) {
                    alarmCheckPushAlarms.cancel(context);
                    alarmCheckPushAlarms = null;
                }
            }
        }
    }
}
