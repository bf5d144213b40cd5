/*
 * Drives the running MainService through the broadcast actions that its menu and companions send,
 * and checks what follows. The connection test dialog shows success once the server replies OK,
 * and failure once the test alarm fires unanswered. BP1 sends its event once, ignores repeats
 * until OK clears the lock, and then finishes its dialog. A picture path leads to the file's bytes
 * being sent. setUp starts the service with an empty lone-worker configuration and a server, makes
 * bindService to MainService return the service's own binder, and waits for the first MODEL=
 * event.
 */
package com.miverel.esafemepro.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.activities.AlertDialogActivity;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.support.RunningService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Companion apps and menu items talk to the running service through broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginBroadcastsTest {

    private final RunningService rs = new RunningService();

    @Before
    public void setUp() throws Exception {
        rs.settings("loneworker.xml", "<xmlLONEWORKER/>").withServer().start();
        // Without this mapping, an activity binding MainService under Robolectric would get no
        // binder, and AlertDialogActivity could not reach the running service.
        shadowOf(rs.app).setComponentNameAndServiceForBindService(
                new ComponentName(rs.app, MainService.class), rs.service.onBind(null));
        awaitEvent(50, "MODEL=");
    }

    @After
    public void tearDown() throws Exception {
        rs.close();
    }

    /**
     * Polls until an event of that type whose data starts with dataPrefix is recorded, flushing
     * the waiting events on each pass; an empty prefix matches any data.
     */
    private void awaitEvent(int type, String dataPrefix) {
        RunningService.waitFor(() -> {
            rs.flushEvents();
            return rs.hasEvent(type, dataPrefix);
        });
    }

    /**
     * idle() after sending lets the receivers' work run before the caller looks at its effects.
     */
    private void broadcast(Intent intent) {
        rs.app.sendBroadcast(intent);
        RunningService.idle();
    }

    /** Opens the dialog the service has just started, bound to the service. */
    private ActivityController<AlertDialogActivity> openDialog() {
        Intent started = shadowOf(rs.app).getNextStartedActivity();
        assertEquals(AlertDialogActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be read at once.
        ActivityController<AlertDialogActivity> dialog = Robolectric.buildActivity(AlertDialogActivity.class, started).setup();
        RunningService.idle();
        return dialog;
    }

    private static String message(ActivityController<AlertDialogActivity> dialog) {
        return ((TextView) dialog.get().findViewById(R.id.tv_message)).getText().toString();
    }

    @Test
    public void testShowsSuccessWhenTheServerAnswersAndFailureWhenNot() throws Exception {
        broadcast(new Intent(MainService.ACTION_MENU_TEST));
        ActivityController<AlertDialogActivity> dialog = openDialog();
        awaitEvent(26, "");
        rs.command("OK");
        // startsWith leaves room for further text after the success string in the message.
        RunningService.waitFor(() -> message(dialog).startsWith(rs.app.getString(R.string.connection_success)));
        dialog.destroy();

        broadcast(new Intent(MainService.ACTION_MENU_TEST));
        ActivityController<AlertDialogActivity> unanswered = openDialog();
        // Until an answer or the alarm arrives, the message is the in-progress string followed by
        // three dots.
        assertEquals(rs.app.getString(R.string.connection_in_progress) + "...", message(unanswered));
        // No answer: the service's 30 s test alarm goes off.
        ShadowAlarmManager alarms = shadowOf(rs.app.getSystemService(AlarmManager.class));
        // Only alarms whose saved intent carries the test action are fired; other scheduled alarms
        // are left pending.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("com.miverel.esafemepro.ALARM_TEST".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                alarms.fireAlarm(alarm);
        }
        RunningService.idle();
        assertTrue(message(unanswered).startsWith(rs.app.getString(R.string.connection_failed)));
        unanswered.destroy();
    }

    @Test
    public void bp1SendsItsEventAndLocksUntilTheServerAnswers() throws Exception {
        broadcast(new Intent(MainService.ACTION_MENU_BP1));
        ActivityController<AlertDialogActivity> dialog = openDialog();
        awaitEvent(7, "");
        assertTrue(Preferences.isLockBp1());

        broadcast(new Intent(MainService.ACTION_MENU_BP1));
        // BP2 goes out after the second BP1 and its event 24 is awaited. By the time that event is
        // seen, the second BP1 has already been handled, which makes the count of EVENT=7 lines
        // below conclusive.
        broadcast(new Intent(MainService.ACTION_MENU_BP2));
        awaitEvent(24, "");
        assertEquals("locked: the second BP1 sends nothing", 1,
                rs.events().stream().filter(line -> line.startsWith("EVENT=7,")).count());

        rs.command("OK");
        // The same OK that clears the lock also finishes the dialog.
        RunningService.waitFor(() -> dialog.get().isFinishing());
        assertFalse(Preferences.isLockBp1());
    }

    @Test
    public void pictureSendsItsTwoEvents() throws Exception {
        // A fresh temporary directory per run keeps the file name from colliding with earlier
        // runs.
        File picture = new File(Files.createTempDirectory("companion").toFile(), "shot.jpg");
        Files.write(picture.toPath(), "jpeg-bytes".getBytes(StandardCharsets.UTF_8));
        broadcast(new Intent(MainService.ACTION_PICTURE).putExtra("path", picture.getPath()));
        awaitEvent(27, "");
        // The second event carries the file contents verbatim after PICTURE=, so it matches the
        // bytes written above.
        awaitEvent(50, "PICTURE=jpeg-bytes");
    }
}
