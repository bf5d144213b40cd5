/*
 * Runs the service under Robolectric with MDM settings and checks two effects. A blocked package
 * that comes to the foreground is answered by a home-screen start and a toast, while an unlisted
 * package is left alone. An admin password from the settings is set on the device policy, and it
 * is cleared once the unlock notification posted at screen-on is dismissed and the service that
 * dismissal starts has run. Each test first resets the DPManager singleton and sets up a server,
 * then supplies its settings and starts.
 */
package com.miverel.esafemepro.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.miverel.esafemepro.managers.DPManager;
import com.miverel.esafemepro.receivers.AdminReceiver;
import com.miverel.esafemepro.support.RunningService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MdmTest {

    /**
     * JUnit builds a new MdmTest for each test method, so each test gets its own instance, closed
     * in tearDown.
     */
    private final RunningService rs = new RunningService();

    @Before
    public void setUp() throws Exception {
        // DPManager keeps the device policy service of the first context it was given.
        Field instance = DPManager.class.getDeclaredField("instance");
        // setAccessible lets the reflective write reach the field whatever its visibility, and a
        // static field needs no target object, hence the null receiver.
        instance.setAccessible(true);
        instance.set(null, null);
        rs.withServer();
    }

    @After
    public void tearDown() throws Exception {
        rs.close();
    }

    /**
     * Makes packageName the foreground app. It installs the package so the package manager knows
     * it and records a MOVE_TO_FOREGROUND usage event 100 ms in the past, inside any query window
     * that ends now. It then advances the main looper by one second so that work scheduled there
     * within that second runs.
     */
    private void bringToFront(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(rs.app.getPackageManager()).installPackage(info);
        shadowOf(rs.app.getSystemService(UsageStatsManager.class)).addEvent(packageName,
                System.currentTimeMillis() - 100, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Drains every recorded activity start and reports whether any was a MAIN launch with the HOME
     * category; because the queue is consumed, each call only sees starts made since the previous
     * call.
     */
    private boolean homeStarted() {
        Intent intent;
        boolean home = false;
        while ((intent = shadowOf(rs.app).getNextStartedActivity()) != null)
            home |= Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_HOME);
        return home;
    }

    @Test
    public void blockedApplicationInFrontIsSentHomeAnotherIsLeftAlone() throws Exception {
        rs.settings("mdm.xml", "<xmlMDM><blockedPackages>com.example.game,com.example.chat</blockedPackages></xmlMDM>")
                .start();
        // Discards starts made during start-up, so the next assertion only sees what the mail
        // app's arrival causes.
        homeStarted();

        bringToFront("com.example.mail");
        assertFalse(homeStarted());

        bringToFront("com.example.chat");
        // The chat package is the second entry of the comma-separated list, so a match on it shows
        // that the list is read past its first entry.
        assertTrue(homeStarted());
        assertEquals("Application not authorised", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenOnShowsUnlockNotificationWhoseDismissalUnlocks() throws Exception {
        DevicePolicyManager dpm = rs.app.getSystemService(DevicePolicyManager.class);
        // The admin is made active before start, because the password from mdm.xml is expected on
        // the device policy as soon as start returns.
        shadowOf(dpm).setActiveAdmin(new ComponentName(rs.app, AdminReceiver.class));
        rs.settings("mdm.xml", "<xmlMDM><password>4711</password></xmlMDM>").start();
        assertEquals("password handed to the device policy", "4711", shadowOf(dpm).getLastSetPassword());

        rs.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        RunningService.idle();
        // Looks up the notification by id 3; null would mean nothing was posted under that id.
        android.app.Notification unlock = shadowOf(rs.app.getSystemService(NotificationManager.class)).getNotification(3);
        assertNotNull(unlock);

        PendingIntent dismissed = unlock.deleteIntent;
        // Firing the deleteIntent does what a user dismissing the notification would do.
        dismissed.send();
        Intent start = shadowOf(rs.app).getNextStartedService();
        assertEquals(UnlockService.class.getName(), start.getComponent().getClassName());
        // Robolectric records the service start without running it, so the test builds
        // UnlockService from the recorded intent and delivers one start command itself.
        Robolectric.buildIntentService(UnlockService.class, start).create().startCommand(0, 1);
        // Polled rather than asserted once, because the intent service's work may finish after
        // startCommand returns.
        RunningService.waitFor(() -> "".equals(shadowOf(dpm).getLastSetPassword()));
    }
}
