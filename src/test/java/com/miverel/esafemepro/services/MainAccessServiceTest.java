/*
 * Creates MainAccessService with Robolectric and drives it only through app broadcasts. The tests
 * then read the effects from shadows: the next started activity for the prealarm, the views held
 * by the shadow window manager for the badge and the screen flash, and the alarm stream volume for
 * the beacon.
 */
package com.miverel.esafemepro.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.WindowManager;

import com.miverel.esafemepro.activities.PrealarmActivity;
import com.miverel.esafemepro.models.RawSoundFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** In accessibility mode the service and the controller hand the prealarm, the badge, the flash and the beacon to it. */
@RunWith(RobolectricTestRunner.class)
public class MainAccessServiceTest {

    private static void broadcast(String action, Intent intent) {
        // setAction sets the action on the passed intent and returns it, so the extras survive;
        // idle then delivers the broadcast to the service's receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(intent.setAction(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void prealarmBroadcastOpensPrealarmWithItsExtras() {
        // Only create is run, so the broadcasts below are expected to be handled with no start
        // command.
        Robolectric.buildService(MainAccessService.class).create();

        // The msg_timeout and metadata extras must be copied unchanged into the PrealarmActivity
        // intent.
        broadcast("com.miverel.esafemepro.START_PREALARM", new Intent().putExtra("msg_timeout", 4).putExtra("metadata", "SCREEN"));

        Intent prealarm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PrealarmActivity.class.getName(), prealarm.getComponent().getClassName());
        assertEquals(4, prealarm.getIntExtra("msg_timeout", -1));
        assertEquals("SCREEN", prealarm.getStringExtra("metadata"));
    }

    @Test
    public void badgeBroadcastsShowAndRemoveTheBadge() {
        MainAccessService service = Robolectric.buildService(MainAccessService.class).create().get();
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);

        broadcast("com.miverel.esafemepro.SHOW_BADGE_SOS", new Intent());
        // A second SHOW while the badge is up must not add a second view: the count stays at 1.
        broadcast("com.miverel.esafemepro.SHOW_BADGE_SOS", new Intent());
        assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().size());

        broadcast("com.miverel.esafemepro.REMOVE_BADGE_SOS", new Intent());
        assertEquals(0, ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().size());
    }

    @Test
    public void alarmBroadcastsRunTheScreenFlashAndTheSoundBeacon() {
        Robolectric.buildService(MainAccessService.class).create();
        Context app = RuntimeEnvironment.getApplication();
        // The flash view is expected in the application's window manager, not in a
        // service-specific one.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 1 so that both the raise to the stream maximum and the return to 1
        // on STOP can be seen.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);

        broadcast("com.miverel.esafemepro.START_FLASH_SCREEN", new Intent());
        broadcast("com.miverel.esafemepro.START_SOUND_BEACON", new Intent().putExtra("id", RawSoundFiles.get(1)));
        assertEquals(1, windows.getViews().size());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));

        broadcast("com.miverel.esafemepro.STOP_FLASH_SCREEN", new Intent());
        broadcast("com.miverel.esafemepro.STOP_SOUND_BEACON", new Intent());
        assertEquals(0, windows.getViews().size());
        // After both stops, no window is left and the alarm volume is back at the value set before
        // the beacon started.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }
}
