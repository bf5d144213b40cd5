/*
 * Listens to call states and reacts to each one. RINGING saves the ringer mode, applies the alarm
 * ringer mode, and answers a listed caller (or any caller when no number is set), otherwise it may
 * end the call. OFFHOOK routes the call audio to the speaker, mutes the voice stream or vibrates.
 * IDLE after OFFHOOK reports the end of the call to the listeners, and IDLE always restores a
 * saved ringer mode. callState carries the previous state from one callback to the next, and
 * ringerMode carries the saved mode from RINGING to IDLE. start registers with TelephonyManager
 * and stop removes the registration.
 */
package com.miverel.esafemepro.managers;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;
import com.miverel.esafemepro.activities.AcceptCallActivity;
import com.miverel.esafemepro.models.LoneWorkerParameters;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/*! @brief A phone state listener to detect incoming phone call */
/*!
 * This listener is used to :
 *   - detect that an incoming call is being received in order to set the phone in speaker mode,
 *   - detect that the call has been ended to continue the pti alarm (the platform has finished a call)
 *
 */
public class IncomingCallAutoPickUp extends PhoneStateListener {

    private static final String TAG = IncomingCallAutoPickUp.class.getSimpleName();

    /**
     * Every system service used here comes from this context, and the headset broadcasts and
     * AcceptCallActivity are sent from it too.
     */
    private Context context;
    /**
     * Numbers whose calls are answered; an empty list answers every caller.
     */
    private List<String> incomingPhoneNumbersAutoPickUp = new ArrayList<>();
    private final List<IIncomingCallAutoPickUpListener> listeners = new ArrayList<>();
    /**
     * Ringer mode saved when a call starts ringing and restored when the line goes idle; -1 means
     * nothing is saved.
     */
    private int ringerMode = -1;
    /**
     * Last observed state, used to tell a finished call (OFFHOOK then IDLE) from a ringing call
     * that was never answered.
     */
    private int callState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * When false, calls that are not accepted keep ringing instead of being ended.
     */
    private boolean rejectCall = true;
    /**
     * Read only when the alarm loudspeaker setting in LoneWorkerParameters is on; see the OFFHOOK
     * branch.
     */
    private boolean speakerOn = true;

    /**
     * Told when an answered call has ended.
     */
    public interface IIncomingCallAutoPickUpListener {
        void onCallEnded();
    }

    public IncomingCallAutoPickUp(Context context) {
        this.context = context;
    }

    public void setIncomingPhoneNumbersAutoPickUp(List<String> incomingPhoneNumbersAutoPickUp) {
        // The list is kept as given, not copied, so later changes to it apply from the next
        // ringing call. An entry made only of spaces does not count as empty and matches no
        // caller.
        this.incomingPhoneNumbersAutoPickUp = incomingPhoneNumbersAutoPickUp;
    }

    public void addListener(IIncomingCallAutoPickUpListener listener) {
        // There is no duplicate check, so a listener added twice gets onCallEnded twice.
        listeners.add(listener);
    }

    public void start() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // From here on, the platform calls onCallStateChanged for each call state change until
        // stop().
        telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void stop() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE stops the callbacks. A ringer mode saved at RINGING is then restored only if
        // IDLE arrived before this call.
        telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
    }

    public void setRejectCall(boolean rejectCall) {
        // Read at each ringing call that is not accepted, so a change applies to the next one.
        this.rejectCall = rejectCall;
    }

    public void setSpeaker(boolean speakerOn) {
        this.speakerOn = speakerOn;
    }

    /**
     * Runs once per state change. Each branch updates callState, which the IDLE branch reads to
     * know whether a call was really off-hook.
     */
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Log.i(TAG, "Call state idle is detected");
                // Only a call that went off-hook counts as ended; a RINGING then IDLE sequence
                // skips the alarm handling.
                if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    Log.i(TAG, "Call end is detected");
                    try {
                        // Announces the headset as unplugged, undoing the plug that unhookCall
                        // simulates on some models.
                        Intent i = new Intent(Intent.ACTION_HEADSET_PLUG);
                        // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at
                        // run time, leaving out manifest receivers.
                        i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                        i.putExtra("state", 0); // 0 for unplugged
                        i.putExtra("name", "Headset");
                        // Sent before onCallEnded, so the listeners run after the headset has been
                        // announced as unplugged.
                        context.sendOrderedBroadcast(i, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The listeners decide what the end of the call means for the alarm.
                    for (IIncomingCallAutoPickUpListener listener : listeners) {
                        listener.onCallEnded();
                    }
                }
                // Restored on every IDLE that has a saved mode, whether the call was answered,
                // rejected or missed.
                if (ringerMode != -1) {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setRingerMode(ringerMode);
                }
                // Reset so that a later IDLE with no RINGING before it leaves the ringer mode
                // alone.
                ringerMode = -1;
                callState = TelephonyManager.CALL_STATE_IDLE;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Log.i(TAG, "Call state ringing is detected : " + incomingNumber);
                callState = TelephonyManager.CALL_STATE_RINGING;
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Saved before being overridden so the idle branch can restore it.
                ringerMode = audioManager.getRingerMode();
                // The alarm ringer mode applies to every ringing call, listed or not, until the
                // line goes idle.
                audioManager.setRingerMode(LoneWorkerParameters.getInstance(context).getAlarmRingerMode());
                if (!incomingNumber.equals("")) {
                    int length = incomingNumber.length();
                    // Keeps only the last 9 characters so a country prefix does not prevent a
                    // match. A 12-character number is compared by its characters 4 to 12.
                    String number = (length > 9 ? incomingNumber.substring(length - 9, length) : incomingNumber);
                    // An empty configured number accepts every caller. Otherwise one configured
                    // number, cut to its last 9 characters the same way, has to equal them.
                    boolean listed = false;
                    for (String n : incomingPhoneNumbersAutoPickUp) {
                        n = n.trim();
                        // Example: a configured "+44123456789" gives "123456789", and an incoming
                        // "0123456789" is cut to the same "123456789", so the caller is listed.
                        // Math.max keeps an entry shorter than 9 characters whole.
                        if (n.substring(Math.max(0, n.length() - 9)).equals(number)) listed = true;
                    }
                    // The join is empty only for an empty list or for a list holding a single
                    // empty string.
                    if ((TextUtils.join(",", incomingPhoneNumbersAutoPickUp).equals("")) || listed) {
                        unhookCall();
                    } else {
                        if (rejectCall) rejectCall();
                    }
                } else {
                    // A withheld caller number is answered only when no alarm number is
                    // configured.
                    if (TextUtils.join(",", incomingPhoneNumbersAutoPickUp).equals("")) {
                        unhookCall();
                    } else {
                        if (rejectCall) rejectCall();
                    }
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.i(TAG, "Call state offhook is detected");
                // An outgoing call also reaches OFFHOOK, so its end at IDLE is reported to the
                // listeners just like an answered call.
                callState = TelephonyManager.CALL_STATE_OFFHOOK;
                try {
                    // Blocks the calling thread for one second before the audio routing is
                    // changed.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // MODE_IN_CALL is set in every case, whatever the loudspeaker setting.
                audio.setMode(AudioManager.MODE_IN_CALL);
                // The setting is read again at each off-hook, so a change in LoneWorkerParameters
                // applies to the next call.
                if (LoneWorkerParameters.getInstance(context).getAlarmLoudspeaker()) {
                    // With speakerOn false the voice call stream is muted instead of being routed
                    // to the speaker.
                    if (speakerOn) {
                        audio.setSpeakerphoneOn(true);
                    } else {
                        // Mute STREAM_VOICE_CALL stream
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // From Android 6 the volume is set to 0 with no UI flags, since
                            // setStreamMute is deprecated there.
                            audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
                        } else {
                            audio.setStreamMute(AudioManager.STREAM_VOICE_CALL, true);
                        }
                    }
                } else {
                    // Without loudspeaker mode, a two-second vibration is given instead of
                    // changing the audio.
                    vibrate(2000);
                }
                break;
        }
    }

    /*!
     * This method implements techniques to hook a call.
     *
     */
    private void unhookCall() {
        // On these two models the call is answered with headset hook key events: a press, then a
        // simulated headset plug, then a second press. Each step has its own try, so one failing
        // broadcast does not skip the rest.
        if (Build.MODEL.equals("LG-P700") || Build.MODEL.equals("Titan-1")) {

            // Accept incoming call at low level
            try {
                Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
                buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                // Only receivers holding CALL_PRIVILEGED get these broadcasts.
                context.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
                buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Simulate a plugged headset
            try {
                Intent i = new Intent(Intent.ACTION_HEADSET_PLUG);
                i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                i.putExtra("state", 1); // 1 for plugged
                i.putExtra("name", "Headset");
                context.sendOrderedBroadcast(i, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Accept incoming call at low level
            try {
                Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
                buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                context.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
                buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Exactly Android 8.0 waits 100 ms before accepting.
            long delayInMs = 100;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                // Longer delay above Android 8.0 : 3 seconds
                delayInMs = 3000;
            }

            // Accept incoming call at high level
            // Here we need to wait for the system to update the phone settings in order to hook the call
            try {
                // The sleep runs inside the RINGING handling, so the callback returns only after
                // the wait and the accept.
                Thread.sleep(delayInMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (tm != null) {
                // acceptRingingCall needs the ANSWER_PHONE_CALLS permission. A SecurityException
                // from it goes on to the caller of onCallStateChanged.
                tm.acceptRingingCall();
            } else {
                // A missing telecom service is thrown to the caller of onCallStateChanged rather
                // than ignored.
                throw new NullPointerException("tm == null");
            }

        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            // Accept incoming call at high level
            Intent i = new Intent(context, AcceptCallActivity.class);
            // NEW_TASK is needed because the context may not be an activity. CLEAR_TASK and
            // EXCLUDE_FROM_RECENTS keep the screen out of the back stack and the recent tasks.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // The answer is left to AcceptCallActivity, and this method returns as soon as the
            // activity has been requested.
            context.startActivity(i);
        }
    }

    /**
     * Reject Call
     */
    private void rejectCall() {
        // Any failure in the reflection or in endCall is only printed, and the call then keeps
        // ringing.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Java reflection to gain access to TelephonyManager's
            // ITelephony getter
            Class<?> c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            // setAccessible lets the hidden getter be called from outside its class.
            m.setAccessible(true);
            // Reject call
            ITelephony telephonyService = (ITelephony) m.invoke(tm);
            // callState stays RINGING, so the IDLE that follows restores the ringer mode without
            // reporting a call end.
            telephonyService.endCall();
        } catch (Exception | NoSuchMethodError e) { // newer platforms have no endCall
            e.printStackTrace();
        }
    }

    /**
     * Vibrate for a given duration.
     *
     * @param duration
     */
    @SuppressWarnings("deprecation")
    private void vibrate(long duration) {
        // Does nothing when there is no vibrator service. From Android 8.0 a one-shot effect at
        // default amplitude is used.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(duration);
            }
        }
    }
}
