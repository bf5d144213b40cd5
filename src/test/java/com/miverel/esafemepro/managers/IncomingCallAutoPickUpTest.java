/*
 * Checks that IncomingCallAutoPickUp answers only calls from listed numbers and reports when such
 * a call ends. Call states are fed through the telephony shadow, and answers through
 * TelecomManager are counted by a custom shadow. At API level 24 (N), the pick-up is instead
 * checked to start AcceptCallActivity.
 */
package com.miverel.esafemepro.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.miverel.esafemepro.activities.AcceptCallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = IncomingCallAutoPickUpTest.AnsweringTelecomManager.class)
public class IncomingCallAutoPickUpTest {

    /** Counts the calls answered (the platform's shadow does nothing with them). */
    @Implements(TelecomManager.class)
    public static class AnsweringTelecomManager extends ShadowTelecomManager {
        /**
         * Static and shared by all tests, so a test that counts answers must reset it first.
         */
        static int answered;

        @Implementation
        protected void acceptRingingCall() {
            answered++;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    /**
     * Counts end-of-call reports. It stays at 0 for calls that were not answered.
     */
    private int ended = 0;

    private void callState(int state, String number) {
        shadowOf(tm).setCallState(state, number);
        // Idling runs anything the state change posted to the main looper before the test checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void answersListedNumbersAndReportsTheEndOfTheCall() {
        AnsweringTelecomManager.answered = 0;
        IncomingCallAutoPickUp pickUp = new IncomingCallAutoPickUp(app);
        pickUp.setIncomingPhoneNumbersAutoPickUp(Arrays.asList("0102030405", "+33612345678"));
        pickUp.addListener(() -> ended++);
        pickUp.start();

        // Another number rings and is not answered; its end is not reported.
        callState(TelephonyManager.CALL_STATE_RINGING, "0699999999");
        callState(TelephonyManager.CALL_STATE_IDLE, "");
        // An unlisted number gets neither an answer nor an end report.
        assertEquals(0, AnsweringTelecomManager.answered);
        assertEquals(0, ended);

        // A listed number, dialled with the national prefix, is answered and put in call mode.
        callState(TelephonyManager.CALL_STATE_RINGING, "0612345678");
        assertEquals(1, AnsweringTelecomManager.answered);
        callState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        callState(TelephonyManager.CALL_STATE_IDLE, "");
        // Ringing, then off-hook, then idle completes the answered call, which is reported once.
        assertEquals(1, ended);

        pickUp.stop();
        callState(TelephonyManager.CALL_STATE_RINGING, "0612345678");
        // After stop() the listed number rings without being answered, so the count stays at 1.
        assertEquals(1, AnsweringTelecomManager.answered);
    }

    @Test
    public void answersListedNumberOnAndroid7() {
        IncomingCallAutoPickUp pickUp = new IncomingCallAutoPickUp(app);
        pickUp.setIncomingPhoneNumbersAutoPickUp(Arrays.asList("0612345678"));
        // The real level is saved here and restored in finally, because the field is static and
        // would otherwise leak into later tests.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N);
        try {
            // onCallStateChanged is called directly, without start(), so no telephony listener is
            // involved.
            pickUp.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "0612345678");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The application shadow records the activity start, and it is read back here.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(AcceptCallActivity.class.getName(), started.getComponent().getClassName());
    }
}
