/*
 * Runs the whole protection flow of MainService through RunningService. Settings files are
 * written, the service is started and bound, protection is started by message 44, and Phone feeds
 * motion so the detectors fire. Each scenario follows the screens the service opens,
 * PrealarmActivity and FinishedAlarmActivity, and drives them by sliding, typing a PIN or waiting.
 * It then checks both the replies the service sends back and the event lines the server receives.
 * until() polls a condition, with short real sleeps between tries. opened() drains Robolectric's
 * queue of started activities, so each call sees only screens opened since the previous call.
 */
package com.miverel.esafemepro.pti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.activities.FinishedAlarmActivity;
import com.miverel.esafemepro.activities.PrealarmActivity;
import com.miverel.esafemepro.services.MainService;
import com.miverel.esafemepro.support.RunningService;
import com.miverel.pti.Phone;
import com.ncorti.slidetoact.SlideToActView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Protection as a user meets it: the running service with its detectors fed by the accelerometer,
 * the prealarm and finished-alarm screens bound to it, and the stand-in server receiving events.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtectionTest {

    /**
     * One RunningService per test instance. tearDown() closes it after every test, even a failing
     * one.
     */
    private final RunningService rs = new RunningService();
    /**
     * Created in start(); the motion helpers use it, so start() must come first.
     */
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        rs.close();
    }

    /** Starts the service with these loneworker.xml settings, then protection from the menu (44) */
    private void start(String loneworker) throws Exception {
        phone = new Phone();
        // withServer() makes the service report to a server whose lines the test reads through
        // rs.events() and rs.hasEvent().
        rs.settings("loneworker.xml", "<xmlLONEWORKER><alarmEnable>1</alarmEnable>" + loneworker + "</xmlLONEWORKER>")
                .withServer().start();
        // Hands bindService the service's own binder, so the screens that bind to MainService
        // reach this instance.
        shadowOf(rs.app).setComponentNameAndServiceForBindService(new ComponentName(rs.app, MainService.class),
                rs.service.onBind(new Intent(rs.app, MainService.class)));
        rs.send(44);
        assertTrue(rs.replied(46));
        // No screen matches Object.class, so this only empties the queue of activities started
        // while protection started.
        opened(Object.class);
        // Connected to the server, as after the service's first periodic check
        rs.flushEvents();
        // Every scenario starts only after event 1, so later event checks do not race the first
        // exchange.
        until(() -> rs.hasEvent(1, ""));
    }

    /** Shaken, then held while the prealarm shows */
    private void shakeSos() {
        phone.walk(3000);
        phone.shake(1000);
        phone.still(2000, 0, 9.81, 0);
    }

    /** Runs the main looper, without moving the clock, until the condition holds */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 200 tries 50 ms apart, about 10 s, before the final assert fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            RunningService.idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The last screen of this class the service opened since the previous call, or null */
    private Intent opened(Class<?> screen) {
        Intent found = null;
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue and
        // keeps only the last match.
        for (Intent i; (i = shadowOf(rs.app).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName()))
                found = i;
        return found;
    }

    /** Shows the prealarm the service opened, checking the message its timeout sends */
    private ActivityController<PrealarmActivity> prealarm(int msgTimeout) {
        Intent intent = opened(PrealarmActivity.class);
        assertNotNull("prealarm opened", intent);
        // msg_timeout differs by detection: 4 for a shake, 6 for a fall, 8 for immobility and 10
        // for the timer.
        assertEquals(msgTimeout, intent.getIntExtra("msg_timeout", -1));
        return show(intent);
    }

    private static ActivityController<PrealarmActivity> show(Intent intent) {
        // create() only, with no start or resume. The idle lets the screen's posted setup and
        // binding run.
        ActivityController<PrealarmActivity> screen = Robolectric.buildActivity(PrealarmActivity.class, intent).create();
        RunningService.idle();
        return screen;
    }

    /** Waits for the screen to close itself, then lets it go (it tells the service, 15) */
    private static void closes(ActivityController<?> screen) throws InterruptedException {
        until(() -> screen.get().isFinishing());
        screen.destroy();
        RunningService.idle();
    }

    /**
     * Calls the slider's completion listener directly instead of animating a drag.
     */
    private static void slide(View slider) {
        ((SlideToActView) slider).getOnSlideCompleteListener().onSlideComplete((SlideToActView) slider);
        RunningService.idle();
    }

    /** The alarm ended this way, reported with the type of the event that started it */
    private boolean ended(int type, String comment) {
        // A line matches if it starts with EVENTSRC=, its second comma field is the type, and it
        // ends with the comment. For type 3 and "slider", a line like EVENTSRC=x,3,y,slider
        // matches.
        return rs.events().stream().anyMatch(l -> l.startsWith("EVENTSRC=") && l.endsWith("," + comment)
                && l.split(",")[1].equals(String.valueOf(type)));
    }

    private void endsAndDetectionResumes(int type, String comment) throws InterruptedException {
        // Waits for reply 43 together with the ended line. Clearing replies keeps this 43 from
        // satisfying the next scenario's wait.
        until(() -> rs.replied(43) && ended(type, comment));
        rs.replies.clear();
    }

    @Test
    public void detectionsGoThroughThePrealarmIntoTheAlarmWhichEndsEachWay() throws Exception {
        // prealarmDuration 2 keeps each prealarm short, and alarmFinishedAlarmScreen 1 makes the
        // alarm open FinishedAlarmActivity.
        start("<shakeSosEnable>1</shakeSosEnable><algoFallEnable>1</algoFallEnable><immobilityEnable>1</immobilityEnable>"
                + "<immobilityTimeout>1</immobilityTimeout><screenSosEnable>1</screenSosEnable><prealarmDuration>2</prealarmDuration>"
                + "<alarmFinishedAlarmScreen>1</alarmFinishedAlarmScreen><alarmTimeout>5</alarmTimeout>");

        // Shake SOS: prealarm, run out, alarm; ended on the finished-alarm screen's slider (41)
        shakeSos();
        ActivityController<PrealarmActivity> screen = prealarm(4);
        assertEquals(rs.app.getString(R.string.sos_detected), ((TextView) view(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.circle_progress).getVisibility());
        assertTrue(shadowOf((Vibrator) rs.app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        until(() -> rs.hasEvent(38, ""));
        closes(screen);
        until(() -> rs.hasEvent(3, "") && rs.hasEvent(50, "SOS=SHAKE"));
        // Created from the intent the service opened once the alarm began.
        ActivityController<FinishedAlarmActivity> finished = Robolectric.buildActivity(FinishedAlarmActivity.class,
                opened(FinishedAlarmActivity.class)).create();
        RunningService.idle();
        slide(finished.get().findViewById(R.id.slide_stop_alarm));
        endsAndDetectionResumes(3, "slider");
        // The finished-alarm screen closes itself once the alarm has ended.
        until(() -> finished.get().isFinishing());

        // Fall: prealarm, alarm; ended as a false alarm (51)
        phone.walk(5000);
        phone.fall(3000);
        closes(prealarm(6));
        until(() -> rs.hasEvent(39, "") && rs.hasEvent(4, ""));
        // Sent with no screen involved; the alarm still ends and is reported as
        // slider,false_alarm.
        rs.send(51);
        endsAndDetectionResumes(4, "slider,false_alarm");

        // Immobility: prealarm, alarm; ended from the server's push
        phone.still(61000, 0, 0, 9.81);
        // 61 s of stillness comes just past an immobilityTimeout of 1 read as minutes, so the
        // immobility prealarm opens.
        closes(prealarm(8));
        until(() -> rs.hasEvent(40, "") && rs.hasEvent(5, ""));
        // The package is set so the broadcast goes only to this app's receivers.
        rs.app.sendBroadcast(new Intent("com.miverel.esafemepro.PUSH_STOP_MODE_ALARM_REMOTE").setPackage(rs.app.getPackageName()));
        endsAndDetectionResumes(5, "remote");

        // Screen switched off and on five times (the default count and window): straight to the
        // alarm; ended by its timeout
        for (int i = 0; i < 5; i++) {
            // Even counts send SCREEN_OFF and odd counts send SCREEN_ON, 300 ms apart: off, on,
            // off, on, off.
            rs.app.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        until(() -> rs.hasEvent(50, "SOS=SCREEN"));
        assertNull(opened(PrealarmActivity.class));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) rs.app.getSystemService(Context.ALARM_SERVICE));
        // The alarm's timeout is held as an AlarmManager alarm, and the test fires the one whose
        // action is ALARM_MODE_ALARM instead of waiting. If none is scheduled, nothing fires and
        // the next wait fails.
        alarms.getScheduledAlarms().stream()
                .filter(a -> "com.miverel.esafemepro.ALARM_MODE_ALARM".equals(shadowOf(a.operation).getSavedIntent().getAction()))
                .findFirst().ifPresent(alarms::fireAlarm);
        endsAndDetectionResumes(3, "timeout");
        // A last shake shows that detection is back after the timeout ending. The prealarm is then
        // slid away.
        shakeSos();
        screen = prealarm(4);
        slide(view(R.id.slide_to_act));
        closes(screen);
    }

    @Test
    public void slidingOrMovingCancelsThePrealarm() throws Exception {
        start("<shakeSosEnable>1</shakeSosEnable><immobilityEnable>1</immobilityEnable><immobilityTimeout>1</immobilityTimeout>"
                + "<immobilityPrealarmAckByMove>1</immobilityPrealarmAckByMove>");
        shakeSos();
        ActivityController<PrealarmActivity> screen = prealarm(4);
        // Sliding ends the prealarm before it can run out.
        slide(view(R.id.slide_to_act));
        closes(screen);

        // Immobility acknowledged by moving the phone
        phone.still(61000, 0, 9.81, 0);
        screen = prealarm(8);
        // 2 s of walking is movement enough to acknowledge the prealarm, since
        // immobilityPrealarmAckByMove is set.
        phone.walk(2000);
        closes(screen);

        // Detection goes on, and no alarm was raised
        shakeSos();
        screen = prealarm(4);
        slide(view(R.id.slide_to_act));
        closes(screen);
        // Two shake prealarms (38 twice) and one immobility prealarm (40), but no alarm events 3
        // or 5.
        until(() -> rs.events().stream().filter(l -> l.startsWith("EVENT=38,")).count() == 2 && rs.hasEvent(40, ""));
        assertFalse(rs.hasEvent(3, "") || rs.hasEvent(5, ""));
    }

    @Test
    public void aPinPadGuardsTheSlider() throws Exception {
        start("<shakeSosEnable>1</shakeSosEnable><prealarmPinCode>1234</prealarmPinCode>");
        shakeSos();
        ActivityController<PrealarmActivity> screen = prealarm(4);
        slide(view(R.id.slide_to_act));
        // With a PIN set, sliding shows the pad instead of closing the screen.
        assertEquals(View.VISIBLE, view(R.id.blur_lock_view).getVisibility());
        type("4321");
        // A wrong code shows a toast and leaves the screen open.
        assertEquals(rs.app.getString(R.string.incorrect_code), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.get().isFinishing());
        type("1234");
        closes(screen);

        // Two sliders, as a push alarm's: the PIN confirms the one slid, here the second (13)
        screen = show(new Intent(rs.app, PrealarmActivity.class).putExtra("slider1_text", "Yes").putExtra("slider2_text", "No")
                .putExtra("msg_slide_complete", 12).putExtra("msg_slide_complete2", 13));
        // Only the second slider is slid; the service must then report event 37 and not 36.
        slide(view(R.id.slide_to_act_2));
        type("1234");
        closes(screen);
        until(() -> rs.hasEvent(37, ""));
        assertFalse(rs.hasEvent(36, ""));
    }

    /** Presses the PIN pad's keys */
    private void type(String code) {
        // Each digit is a separate click on the pad button that carries that text.
        for (char key : code.toCharArray())
            click((ViewGroup) view(R.id.blur_lock_view), String.valueOf(key));
        RunningService.idle();
    }

    private static void click(ViewGroup group, String key) {
        // Searches depth-first and clicks every matching button, not just the first.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && key.contentEquals(((Button) child).getText()))
                child.performClick();
            else if (child instanceof ViewGroup)
                click((ViewGroup) child, key);
        }
    }

    @Test
    public void timerRunsOutIntoItsPrealarmAcknowledgedOrNot() throws Exception {
        start("");
        // The protection's speech engine is ready
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine's init is completed by hand, so the spoken announcements can be checked.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The duration picked in the menu goes to the server, which sets the timer
        Bundle duration = new Bundle();
        // The duration "1" travels as the data of message 22, and the server then sees SETTIMER=1.
        duration.putString("data", "1");
        rs.send(Message.obtain(null, 22, 0, 0, duration));
        until(() -> rs.hasEvent(50, "SETTIMER=1"));
        // rs.command plays the server's answer that starts the one-minute timer.
        rs.command("TIMER=1");
        until(() -> rs.replied(20));
        NotificationManager notifications = (NotificationManager) rs.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 5 shows while the timer runs and is gone once the timer ends.
        assertNotNull(shadowOf(notifications).getNotification(5));
        until(() -> shadowOf(tts).getSpokenTextList().contains(rs.app.getString(R.string.safety_positive_enabled_for) + " 1 minute"));

        // Protection cannot be stopped while the timer runs
        rs.send(45);
        // Message 45 is refused with a toast while the timer runs, so no reply 47 comes.
        assertEquals(rs.app.getString(R.string.stop_disable_timer_in_progress), ShadowToast.getTextOfLatestToast());
        assertFalse(rs.replied(47));

        // 60 s is the one-minute timer. Replies 25 and 21 and the spoken "Safety timer off"
        // follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(rs.replied(25) && rs.replied(21));
        assertTrue(shadowOf(tts).getSpokenTextList().contains("Safety timer off"));
        assertNull(shadowOf(notifications).getNotification(5));
        ActivityController<PrealarmActivity> screen = prealarm(10);
        // When slid, the timer prealarm sends message 9.
        assertEquals(9, screen.get().getIntent().getIntExtra("msg_slide_complete", -1));
        slide(view(R.id.slide_to_act));
        closes(screen);
        until(() -> rs.hasEvent(8, ""));

        // Not acknowledged: the prealarm (a minute here) runs out
        rs.replies.clear();
        rs.command("TIMER=1");
        until(() -> rs.replied(20));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Intent intent = opened(PrealarmActivity.class);
        // The timer prealarm opens with a 60 s timeout. It is reshown with 2 s so it runs out
        // quickly.
        assertEquals(60, intent.getIntExtra("timeout", -1));
        closes(show(intent.putExtra("timeout", 2)));
        until(() -> rs.hasEvent(9, ""));

        rs.send(45);
        // With no timer running, stopping protection now answers 47.
        assertTrue(rs.replied(47));
    }

    @Test
    public void aTimerSetDuringAPrealarmLeavesTheDetectionOn() throws Exception {
        start("<shakeSosEnable>1</shakeSosEnable>");
        shakeSos();
        ActivityController<PrealarmActivity> screen = prealarm(4);
        // A timer set while the shake prealarm shows.
        rs.command("TIMER=1");
        until(() -> rs.replied(20));
        slide(view(R.id.slide_to_act));
        closes(screen);
        // TIMER=0 turns the timer off (reply 21), and a new shake must still open a prealarm.
        rs.command("TIMER=0");
        until(() -> rs.replied(21));
        shakeSos();
        prealarm(4);
    }

    @Test
    public void unpluggedDuringTheAlarmNoDetectorOutlivesTheProtection() throws Exception {
        start("<immobilityEnable>1</immobilityEnable><immobilityTimeout>1</immobilityTimeout>");
        // Plugged in on AC before message 6 and unplugged after it, each as a sticky battery
        // broadcast.
        rs.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        rs.send(6);
        rs.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        rs.send(45);
        assertTrue(rs.replied(47));
        // After protection stops, 61 s of stillness must open no prealarm.
        phone.still(61000, 0, 0, 9.81);
        assertNull(opened(PrealarmActivity.class));
    }

    @Test
    public void tiltOpensTheFallPrealarmAndTheGeofenceReportsOutAndIn() throws Exception {
        ShadowLocationManager gps = gps();
        // Written before start(), which writes loneworker.xml and starts the service with both
        // files in place.
        rs.settings("pro.xml", "<xmlPRO><gpsEnable>1</gpsEnable><gpsTimeInterval>1</gpsTimeInterval></xmlPRO>");
        // One area of the five
        start("<tiltFallEnable>1</tiltFallEnable><tiltFallDuration>1</tiltFallDuration>"
                + "<geofenceEnable>1</geofenceEnable><geofenceArea1>1,45.5,-73.6,200</geofenceArea1>");

        // Lying flat for the tilt's duration, timed by the wall clock
        phone.still(3000, 0, 9.81, 0);
        // The tilt is timed by the wall clock, not the looper's, so the loop keeps the phone flat
        // in 100 ms steps with real 20 ms sleeps. It stops when the prealarm opens or after 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (opened(PrealarmActivity.class) == null && System.currentTimeMillis() < end) {
            phone.still(100, 0, 0, 9.81);
            Thread.sleep(20);
        }
        until(() -> rs.hasEvent(39, ""));

        // Inside area 1, then about 1 km north, then back to about 100 m from the centre.
        moveTo(gps, 45.5, -73.6);
        moveTo(gps, 45.51, -73.6);
        moveTo(gps, 45.5009, -73.6);
        until(() -> rs.hasEvent(23, "") && rs.hasEvent(22, ""));
        // The event lines must hold 23 before 22, in the order the moves happened.
        assertEquals(List.of("EVENT=23", "EVENT=22"), rs.events().stream().map(l -> l.split(",")[0])
                .filter(t -> t.equals("EVENT=22") || t.equals("EVENT=23")).collect(Collectors.toList()));
    }

    @Test
    public void protectionStartedByTheServiceItselfReportsLeavingAnArea() throws Exception {
        ShadowLocationManager gps = gps();
        // othersPtiStatusAfterBoot 1 starts protection from the service itself, with no message 44
        // sent.
        rs.settings("pro.xml", "<xmlPRO><othersPtiStatusAfterBoot>1</othersPtiStatusAfterBoot><gpsEnable>1</gpsEnable>"
                + "<gpsTimeInterval>1</gpsTimeInterval></xmlPRO>")
                .settings("loneworker.xml", "<xmlLONEWORKER><geofenceEnable>1</geofenceEnable>"
                        + "<geofenceArea1>1,45.5,-73.6,200</geofenceArea1></xmlLONEWORKER>")
                .withServer().start();
        rs.flushEvents();

        moveTo(gps, 45.5, -73.6);
        moveTo(gps, 45.51, -73.6);
        until(() -> rs.hasEvent(23, ""));
    }

    /** Location from the platform's GPS, as on an FX model */
    private ShadowLocationManager gps() {
        // Called before the service starts in both tests that use location.
        ShadowBuild.setModel("FX100");
        shadowOf(rs.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) rs.app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return gps;
    }

    private static void moveTo(ShadowLocationManager gps, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(fix);
        // 2 s clears the 1 s gpsTimeInterval set in pro.xml.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** A view of the prealarm screen, an overlay window of its own */
    private View view(int id) {
        ShadowWindowManagerImpl wm = Shadow.extract(rs.app.getSystemService(Context.WINDOW_SERVICE));
        View found = null;
        // Checks every window and keeps the last one holding the id, so the newest overlay wins
        // over earlier ones still listed.
        for (View window : wm.getViews())
            if (window.findViewById(id) != null)
                found = window.findViewById(id);
        return found;
    }
}
