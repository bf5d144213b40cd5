/*
 * Robolectric tests of the menu screen against a running MainService connected to the server set
 * up by withServer(). open() writes the lone-worker settings, starts the service, registers its
 * binder for bindService and builds MenuActivity. command() waits until the service has sent its
 * start-up event before the server sends a line. awaitEvent() polls the events the server has
 * received. Each test drives the screen, the service or the server, then checks the screen and the
 * events that followed.
 */
package com.miverel.esafemepro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.models.Item;
import com.miverel.esafemepro.services.MainService;
import com.miverel.esafemepro.support.RunningService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /**
     * Three items: an app launch whose descriptor is blue, an intention item, and an SOS item that
     * also enables the badge. With the applications element at 0 the list holds these three rows
     * only. The companion test removes that element and gets a fourth row, the companion app,
     * first.
     */
    private static final String MENU = "<xmlMENU><ptiName>PTI</ptiName><applications>0</applications>"
            + "<item><title>Notes</title><descriptor color=\"#0000FF\">Open notes</descriptor>"
            + "<application><package>com.example.notes</package><data>d1</data></application>"
            + "<menu><enable>1</enable></menu></item>"
            + "<item><title>Break</title><intention><action>com.miverel.esafeme.menu.BP2</action></intention>"
            + "<menu><enable>1</enable></menu></item>"
            + "<item><title>SOS</title><intention><action>com.miverel.esafeme.loneworker.SOS</action></intention>"
            + "<menu><enable>1</enable></menu><badge><enable>1</enable></badge></item>"
            + "</xmlMENU>";

    private final RunningService rs = new RunningService();
    /**
     * Kept so tearDown can take the screen down before the service is closed; it is null when
     * open() was never reached.
     */
    private ActivityController<MenuActivity> controller;

    @After
    public void tearDown() throws Exception {
        if (controller != null)
            controller.pause().stop().destroy();
        rs.close();
    }

    /** Runs the service with the stand-in server, then opens the menu bound to it. */
    private MenuActivity open(String loneWorker) throws Exception {
        // Settings are written before start(), and the binder is registered before the activity is
        // built, so it is already there when the screen binds.
        rs.settings("loneworker.xml", loneWorker).withServer().start();
        shadowOf(rs.app).setComponentNameAndServiceForBindService(
                new ComponentName(rs.app, MainService.class), rs.service.onBind(null));
        controller = Robolectric.buildActivity(MenuActivity.class).setup();
        RunningService.idle();
        return controller.get();
    }

    /** The service connects when it hands its start-up events on; then the server can answer. */
    private void command(String line) throws Exception {
        awaitEvent(50, "MODEL=");
        rs.command(line);
    }

    private void awaitEvent(int type, String dataPrefix) {
        // Each poll first flushes what the server has received, then looks for an event of that
        // type whose data starts with the prefix.
        RunningService.waitFor(() -> {
            rs.flushEvents();
            return rs.hasEvent(type, dataPrefix);
        });
    }

    @Test
    public void spinnerUntilTheServerSendsTheMenu() throws Exception {
        MenuActivity menu = open("<xmlLONEWORKER/>");
        ListView list = menu.findViewById(R.id.menu);
        // Before the server sends a menu, the progress circle shows and the list is hidden.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.circle_progress).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // The menu travels as Base64 of its UTF-8 bytes, preceded by the length of the encoded
        // text and a comma.
        String b64 = Base64.getEncoder().encodeToString(MENU.getBytes(StandardCharsets.UTF_8));
        command("CONFIGMENU=" + b64.length() + "," + b64);
        // Polls until the list shows. It then checks the title taken from ptiName, the three rows,
        // and the first row's title and descriptor color #0000FF, which equals Color.BLUE.
        RunningService.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, menu.findViewById(R.id.circle_progress).getVisibility());
        assertEquals("PTI", menu.getTitle().toString());
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Notes", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(Color.BLUE, ((TextView) row.findViewById(R.id.descriptor)).getCurrentTextColor());
    }

    @Test
    public void smsAlertOpensThePrealarmWhoseTimeoutRaisesTheSos() throws Exception {
        // prealarmDuration 1 keeps the prealarm short enough for awaitEvent to see the SOS that
        // follows it.
        open("<xmlLONEWORKER><prealarmDuration>1</prealarmDuration></xmlLONEWORKER>");
        rs.send(44);
        // Clears the launches made so far, so the next recorded activity is the one the SMS opens.
        shadowOf(rs.app).clearNextStartedActivities();

        // The text after the ALERT= marker becomes the prealarm's metadata extra.
        rs.service.onSMSReceived("+33600000000", "ESAFEME#ALERT=Fire on floor 2");
        RunningService.idle();
        Intent intent = shadowOf(rs.app).getNextStartedActivity();
        assertEquals(PrealarmActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Fire on floor 2", intent.getStringExtra("metadata"));

        // Only create() runs. The prealarm is then expected to send an event of type 3 and
        // afterwards an SOS event carrying the alert text.
        ActivityController<PrealarmActivity> prealarm = Robolectric.buildActivity(PrealarmActivity.class, intent).create();
        awaitEvent(3, "");
        awaitEvent(50, "SOS=Fire on floor 2");
        prealarm.destroy();
    }

    /**
     * Gives the package an icon and a MAIN/LAUNCHER activity so a launch intent resolves for it.
     */
    private static void installWithLauncher(ShadowPackageManager pm, String packageName) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        pm.installPackage(info);
        pm.setApplicationIcon(packageName, new ColorDrawable(Color.GREEN));
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void companionAppsAndEachItemDoTheirActionAndGreyOut() throws Exception {
        ShadowPackageManager pm = shadowOf(rs.app.getPackageManager());
        installWithLauncher(pm, "com.example.notes");
        // Both packages get launch activities. The notes package is the target of the Notes item,
        // and the other one appears as the companion row.
        installWithLauncher(pm, "com.miverel.esafeme_picture");
        rs.settings("menu.xml", MENU.replace("<applications>0</applications>", ""));
        MenuActivity menu = open("<xmlLONEWORKER/>");
        rs.send(44);
        ListView list = menu.findViewById(R.id.menu);
        assertEquals("the companion app, then the three items", 4, list.getAdapter().getCount());

        shadowOf(rs.app).clearNextStartedActivities();
        // Row 0 starts the companion app and passes this app's package as the launcher extra.
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(rs.app).getNextStartedActivity();
        assertEquals("com.miverel.esafeme_picture", started.getComponent().getPackageName());
        assertEquals("com.miverel.esafemepro", started.getStringExtra("launcher"));

        list.performItemClick(null, 1, 1);
        started = shadowOf(rs.app).getNextStartedActivity();
        assertEquals("com.example.notes", started.getComponent().getPackageName());
        assertEquals("d1", started.getStringExtra("data"));
        // After its launch, the Notes row is dimmed to alpha 20 and a second click starts nothing.
        // Five seconds of looper time later, its alpha is back to 255.
        Item notesItem = (Item) list.getAdapter().getItem(1);
        assertEquals(20, notesItem.getAlpha());
        list.performItemClick(null, 1, 1);
        assertEquals("suspended: no second launch", null, shadowOf(rs.app).getNextStartedActivity());

        // Row 2, the intention item, sends an event of type 24. Row 3, the SOS item, sends type 3
        // and then an SOS event with MENU as its data.
        list.performItemClick(null, 2, 2);
        awaitEvent(24, "");

        list.performItemClick(null, 3, 3);
        awaitEvent(3, "");
        awaitEvent(50, "SOS=MENU");
        // Advances the main looper clock by 5 s so the delayed end of the suspension runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("suspension over", 255, notesItem.getAlpha());
    }

    @Test
    public void protectionButtonStartsAndStopsAndTimerShowsTheBar() throws Exception {
        MenuActivity menu = open("<xmlLONEWORKER/>");
        FloatingActionButton fab = menu.findViewById(R.id.fab_pti);
        // Protection starts off. Each click of the button toggles the stored status and the tint,
        // which is green when on and gray when off.
        assertFalse(Preferences.getPtiStatus());
        fab.performClick();
        RunningService.idle();
        assertTrue(Preferences.getPtiStatus());
        assertEquals(menu.getColor(R.color.green), fab.getBackgroundTintList().getDefaultColor());

        // TIMER=10 shows a bar with the remaining time. The pattern accepts 10m0s or any 9m..s,
        // since a second may pass before the text is read. While the bar shows, the button is
        // hidden.
        command("TIMER=10");
        RunningService.waitFor(() -> menu.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        TextView bar = menu.findViewById(com.google.android.material.R.id.snackbar_text);
        assertTrue(bar.getText().toString(), bar.getText().toString().matches(
                menu.getString(R.string.safety_positive_enabled_for) + " (10m0|9m\\d+)s"));
        assertFalse("the bar hides the button", fab.isOrWillBeShown());

        // TIMER=0 ends the timer and brings the button back, so the second click can switch
        // protection off.
        command("TIMER=0");
        RunningService.waitFor(fab::isOrWillBeShown);
        fab.performClick();
        RunningService.idle();
        assertFalse(Preferences.getPtiStatus());
        assertEquals(menu.getColor(R.color.gray), fab.getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void durationPickerKeepsToTheMaximumFromTheStart() throws Exception {
        // With timerTimerOnPhone 1, TIMER=120 opens a dialog whose positive button opens the
        // duration picker, capped by timerMaxTime 150.
        open("<xmlLONEWORKER><timerTimerOnPhone>1</timerTimerOnPhone><timerMaxTime>150</timerMaxTime></xmlLONEWORKER>");
        rs.send(44);
        command("TIMER=120");
        RunningService.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RunningService.idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker hours = picker.findViewById(R.id.picker_hour);
        NumberPicker minutes = picker.findViewById(R.id.picker_min);
        // The picker starts from 120 min, which is 2 hours. Since 150 min is 2 h 30 min, the
        // minutes for that last hour stop at 30.
        assertEquals(2, hours.getValue());
        assertEquals("2 h is the last hour of 150 min", 30, minutes.getMaxValue());
        // Protection cannot stop while the timer runs: end it so the service stops cleanly.
        command("TIMER=0");
        RunningService.waitFor(() -> rs.replied(21));
    }

    @Test
    public void optionsMenuFollowsTheSettingsAndExitEndsTheApp() throws Exception {
        // exitAppEnable is inserted before the applications element, and admin 1 in the
        // lone-worker settings shows the admin item. The badge item shows because MENU has an SOS
        // item with its badge enabled.
        rs.settings("menu.xml", MENU.replace("<applications>", "<exitAppEnable>1</exitAppEnable><applications>"));
        MenuActivity menu = open("<xmlLONEWORKER><admin>1</admin></xmlLONEWORKER>");
        Menu options = new RoboMenu(menu);
        // onCreateOptionsMenu is called by hand on a RoboMenu so the visibility of each item can
        // be read.
        menu.onCreateOptionsMenu(options);
        assertTrue(options.findItem(R.id.action_admin).isVisible());
        assertTrue("an SOS badge item", options.findItem(R.id.action_badge_sos).isVisible());
        shadowOf(menu).clickMenuItem(R.id.action_admin);
        assertEquals(AdminActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // Exit asks for confirmation. Accepting it finishes the screen, and an event of type 49
        // follows.
        shadowOf(menu).clickMenuItem(R.id.action_exit_application);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RunningService.idle();
        assertTrue(menu.isFinishing());
        awaitEvent(49, "");
    }

    @Test
    public void statusLabelShowsUnknownThenOutdoorAfterBp3() throws Exception {
        // Detection mode 2 with feedback enabled shows the status label with the unknown text
        // until BP3 is broadcast. The label then shows the outdoor text, and events of types 43
        // and 42 follow.
        MenuActivity menu = open("<xmlLONEWORKER><locationIndoorOutdoorDetectionMode>2</locationIndoorOutdoorDetectionMode>"
                + "<locationIndoorOutdoorFeedbackEnable>1</locationIndoorOutdoorFeedbackEnable>"
                + "<locationIndoorOutdoorFeedbackUnknownText>Where?</locationIndoorOutdoorFeedbackUnknownText>"
                + "<locationIndoorOutdoorFeedbackOutdoorText>Outside</locationIndoorOutdoorFeedbackOutdoorText></xmlLONEWORKER>");
        TextView status = menu.findViewById(R.id.status_indoor_outdoor);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("Where?", status.getText().toString());

        rs.app.sendBroadcast(new Intent(MainService.ACTION_MENU_BP3));
        RunningService.idle();
        assertEquals("Outside", status.getText().toString());
        awaitEvent(43, "");
        awaitEvent(42, "");
    }
}
