/*
 * Answers a ringing call without any user interface: onCreate broadcasts a headset hook press and
 * then its release as media button events, then finishes at once.
 */
package com.miverel.esafemepro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Screen without content, started by IncomingCallAutoPickUp below Android 8.0: it answers the
 * ringing call with a headset hook press and closes.
 */
public class AcceptCallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Accept incoming call at low level: a press then a release of the headset hook key.
        try {
            Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
            buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
            // Both broadcasts are ordered and reach only receivers holding CALL_PRIVILEGED. The
            // down event goes first so that the pair reads as one full key press.
            sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");
            Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
            buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
            sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // finish runs whether or not the broadcasts threw, so the screen never stays open.
        finish();
    }
}
