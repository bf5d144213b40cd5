package com.miverel.esafemepro.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import com.miverel.esafemepro.activities.PrealarmActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** In accessibility mode the service and the controller hand the prealarm and the badge to it. */
@RunWith(RobolectricTestRunner.class)
public class MainAccessServiceTest {

    private static void broadcast(String action, Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent.setAction(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void prealarmBroadcastOpensPrealarmWithItsExtras() {
        Robolectric.buildService(MainAccessService.class).create();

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
        broadcast("com.miverel.esafemepro.SHOW_BADGE_SOS", new Intent());
        assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().size());

        broadcast("com.miverel.esafemepro.REMOVE_BADGE_SOS", new Intent());
        assertEquals(0, ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().size());
    }
}
