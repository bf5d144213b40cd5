/*
 * Tests the BOOT_COMPLETED receiver through the RunningService helper, which supplies the app, an
 * optional server, event checks and waits. boot() sends the broadcast, drains queued work and
 * returns the service start the receiver asked for, or null if it asked for none. Each test sets
 * preferences before booting, and tearDown closes the helper.
 */
package com.miverel.esafemepro.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.services.MainService;
import com.miverel.esafemepro.support.RunningService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private final RunningService running = new RunningService();

    @After
    public void tearDown() throws Exception {
        running.close();
    }

    /** The phone has booted: the system sends BOOT_COMPLETED to the app's receiver. */
    private Intent boot() {
        running.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        RunningService.idle();
        // Returns null when no startService call was recorded, which the assertNull checks depend
        // on.
        return shadowOf(running.app).getNextStartedService();
    }

    @Test
    public void bootWithStartAtBootSetStartsServiceWhichSendsBootEvent() throws Exception {
        Preferences.setStartServiceAtBoot(true);
        Preferences.setRegistrationId("R1");
        running.withServer();

        Intent service = boot();

        assertEquals(MainService.class.getName(), service.getComponent().getClassName());
        // The recorded intent only shows that a start was requested; running.start actually runs
        // the service, so that event 33 with empty text can arrive.
        running.start();
        running.flushEvents();
        RunningService.waitFor(() -> running.hasEvent(33, ""));
        // The boot-launch flag is expected to be cleared once the service has sent its boot event.
        assertFalse(Preferences.isLaunchFromBootCompleted());
    }

    @Test
    public void bootAfterTheUserLeftTheAppStartsNothing() {
        Preferences.setStartServiceAtBoot(false);
        Preferences.setRegistrationId("R1");

        assertNull(boot());
        assertFalse(Preferences.isLaunchFromBootCompleted());
    }

    @Test
    public void bootAfterTheServerEndedTheRegistrationStartsNothing() throws Exception {
        Preferences.setRegistrationId("R1");
        running.withServer().start();
        running.flushEvents();
        RunningService.waitFor(() -> running.hasEvent(50, "APPLIALL="));
        // The server ends the registration; waiting for reply 49 makes sure the service handled
        // FINISH before the phone boots.
        running.command("FINISH");
        RunningService.waitFor(() -> running.replied(49));

        assertNull(boot());
    }
}
