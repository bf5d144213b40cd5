/*
 * Checks what each server command line leads to in a running MainService: the events sent back,
 * files written, parameters loaded, replies to the bound client, alarms scheduled, broadcasts and
 * activity starts. Most tests start the service connected, then use run to send a command and wait
 * for a new event, or use command alone when the effect is polled some other way. SMS commands go
 * through onSMSReceived, both plain and AES-encrypted. A second MonitoringServerStub on a free
 * port receives the link when SYNC= or IP= moves it. tearDown closes the service and restores the
 * default ProxySelector that one test replaces.
 */
package com.miverel.esafemepro.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Base64;

import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.models.MdmParameters;
import com.miverel.esafemepro.models.MenuParameters;
import com.miverel.esafemepro.models.ProParameters;
import com.miverel.esafemepro.models.ScalesParameters;
import com.miverel.esafemepro.support.RunningService;
import com.miverel.esafemepro.utils.AESCrypt;
import com.miverel.stubs.MonitoringServerStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The monitoring server's commands (and the same by SMS) reach their effects in the running
 * service, with the stand-in server on the other end of the link.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCommandsTest {

    private final RunningService rs = new RunningService();
    /**
     * Captured when the test instance is built, before any test replaces it, so tearDown can put
     * it back.
     */
    private final ProxySelector proxySelector = ProxySelector.getDefault();

    @After
    public void tearDown() throws Exception {
        rs.close();
        ProxySelector.setDefault(proxySelector);
    }

    /**
     * Records the event count before sending and polls until it grows, so it returns once at least
     * one new event has arrived, whichever event that is.
     */
    private void run(String command) throws Exception {
        int before = rs.events().size();
        rs.command(command);
        RunningService.waitFor(() -> rs.events().size() > before);
    }

    /** Starts the service and waits for its link to the server, which sends only then. */
    private void startConnected() throws Exception {
        rs.withServer().start();
        rs.flushEvents();
        RunningService.waitFor(() -> rs.hasEvent(50, "APPLIALL="));
    }

    /**
     * Builds NAME=length,base64, where length counts base64 characters and not XML bytes; <a/>
     * becomes PGEvPg==, giving NAME=8,PGEvPg==. getBytes() uses the default charset.
     */
    private static String config(String name, String xml) {
        String base64 = Base64.encodeToString(xml.getBytes(), Base64.NO_WRAP);
        return name + "=" + base64.length() + "," + base64;
    }

    private String file(String name) throws IOException {
        // Reads a file from the app's files directory as text in the default charset.
        return new String(Files.readAllBytes(new File(rs.app.getFilesDir(), name).toPath()));
    }

    /**
     * Returns the first reply with that what, or null; callers wait for it to be non-null before
     * reading its fields.
     */
    private Message reply(int what) {
        for (Message m : rs.replies)
            if (m.what == what)
                return m;
        return null;
    }

    @Test
    public void startSendsInitEventsAndOkAnswersTimeRequestTestAndBp1() throws Exception {
        // A stored token also makes the service ask fcm.googleapis.com about it: that request is
        // kept on loopback, where it is refused.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only http and https schemes are routed through the proxy; every other scheme
                // gets NO_PROXY and connects directly.
                return Collections.singletonList(uri.getScheme().startsWith("http")
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        Preferences.setToken("token-1");
        // Set so the test can check that start clears it, along with the first-launch flag.
        Preferences.setLaunchFromBootCompleted(true);
        rs.settings("loneworker.xml", "<xmlLONEWORKER/>").withServer().start();
        rs.flushEvents();
        RunningService.waitFor(() -> rs.hasEvent(50, "TOKEN=token-1"));
        // Only MODEL= is checked by position, as the first event; the others are checked by
        // presence.
        assertTrue(rs.events().get(0).startsWith("MODEL="));
        assertTrue(rs.hasEvent(33, "") && rs.hasEvent(19, "") && rs.hasEvent(50, "APPLIALL="));
        assertFalse(Preferences.isLaunchFromBootCompleted() || Preferences.isFirstTimeLaunch());

        // While the UTC time is unknown, each OK asks for it.
        run("OK");
        assertEquals("GETUTCTIME", rs.events().get(rs.events().size() - 1));
        rs.command("UTCTIME=2024011512000000");
        // The starting date becomes the sent UTC time in epoch milliseconds.
        RunningService.waitFor(() -> MainService.getStartingDate() != 0);
        assertEquals(1705320000000L, MainService.getStartingDate());

        // OK answers the connection test and unlocks BP1.
        rs.app.sendBroadcast(new Intent("com.miverel.esafeme.menu.TEST"));
        rs.app.sendBroadcast(new Intent("com.miverel.esafeme.menu.BP1"));
        RunningService.waitFor(() -> rs.hasEvent(26, "") && rs.hasEvent(7, ""));
        // BP1 stays locked until the next OK arrives.
        assertTrue(Preferences.isLockBp1());
        rs.command("OK");
        RunningService.waitFor(() -> reply(11) != null);
        assertEquals("Connection successful.", reply(11).obj);
        assertTrue(rs.replied(19));
        assertFalse(Preferences.isLockBp1());
        // Only one GETUTCTIME was sent, because the time was already known when the second OK
        // arrived.
        assertEquals("no second time request", 1, rs.events().stream().filter("GETUTCTIME"::equals).count());
    }

    @Test
    public void configCommandsWriteLoadAndAcknowledgeTheirFiles() throws Exception {
        rs.settings("loneworker.xml", "<xmlLONEWORKER/>");
        startConnected();
        String pro = "<xmlPRO><batteryThreshold>35</batteryThreshold></xmlPRO>";
        run(config("CONFIGPRO", pro));
        assertEquals("OKCONFIGPRO", rs.events().get(rs.events().size() - 1));
        // The file holds the XML exactly as sent, so the base64 round trip keeps it unchanged.
        assertEquals(pro, file("pro.xml"));
        assertEquals(35, ProParameters.getInstance().getBatteryThreshold());

        // The lone worker settings start the periodic tracker: one track at once.
        run(config("CONFIGLONEWORKER", "<xmlLONEWORKER><locationEnable>1</locationEnable>"
                + "<locationTimeInterval>300</locationTimeInterval></xmlLONEWORKER>"));
        RunningService.waitFor(() -> rs.hasEvent(50, "OKCONFIGLONEWORKER") && rs.hasEvent(6, ""));
        assertEquals(300, LoneWorkerParameters.getInstance().getLocationTimeInterval());

        run(config("CONFIGMDM", "<xmlMDM><password>1234</password></xmlMDM>"));
        assertTrue(rs.hasEvent(50, "OKCONFIGMDM"));
        assertEquals("1234", MdmParameters.getInstance().getPassword());
        run(config("CONFIGMENU", "<xmlMENU><ptiName>Night shift</ptiName></xmlMENU>"));
        assertTrue(rs.hasEvent(50, "OKCONFIGMENU"));
        assertEquals("Night shift", MenuParameters.getInstance().getPtiName());

        // Unlike the other CONFIG commands, this one is checked to leave no file behind.
        run("CONFIGMAM=4,PHg+");
        assertEquals("OKCONFIGMAM", rs.events().get(rs.events().size() - 1));
        assertFalse(new File(rs.app.getFilesDir(), "mam.xml").exists());

        // MODEACCGLOBAL carries raw XML rather than NAME=length,base64, and because no event is
        // awaited, the loading is polled instead.
        rs.command("MODEACCGLOBAL=<xmlSCALES><samplesBuffer>80</samplesBuffer></xmlSCALES>");
        RunningService.waitFor(() -> ScalesParameters.getInstance().isSamplesBufferExist());
        assertEquals("<xmlSCALES><samplesBuffer>80</samplesBuffer></xmlSCALES>", file("scales.xml"));
    }

    /**
     * Returns the first scheduled alarm whose saved intent has the manage-event action, or null.
     */
    private ShadowAlarmManager.ScheduledAlarm manageEventAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) rs.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if ("com.miverel.esafemepro.ALARM_MANAGE_EVENT".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                return alarm;
        return null;
    }

    /**
     * Fires the alarm, lets the service handle it and returns how far ahead of now the rescheduled
     * alarm lies. If none is pending afterwards, manageEventAlarm returns null and the call
     * throws.
     */
    private long fireManageEventAlarm() {
        shadowOf((AlarmManager) rs.app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(manageEventAlarm());
        RunningService.idle();
        return manageEventAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime();
    }

    @Test
    public void pendingEventsGoOutAtTheServerFailInterval() throws Exception {
        rs.settings("pro.xml", "<xmlPRO><serverFailTimeInterval>30</serverFailTimeInterval></xmlPRO>");
        // The server is closed before start, so the service comes up unable to send and no event
        // is recorded.
        rs.withServer().server.close();
        rs.start();
        RunningService.idle();
        assertTrue(rs.events().isEmpty());

        // The server is back: the next check hands the waiting events on, then comes again in 30 s.
        rs.startServer();
        // A serverFailTimeInterval of 30 gives 30000 ms.
        assertEquals(30000L, fireManageEventAlarm());
        RunningService.waitFor(() -> rs.hasEvent(50, "APPLIALL="));

        // Below 5 the interval is in minutes.
        run(config("CONFIGPRO", "<xmlPRO><serverFailTimeInterval>2</serverFailTimeInterval></xmlPRO>"));
        // 2 is read as minutes: 2 × 60000 = 120000 ms.
        assertEquals(120000L, fireManageEventAlarm());
    }

    @Test
    public void timerCommandRunsTheWorkingTimerOnlyWithProtectionOn() throws Exception {
        rs.settings("loneworker.xml", "<xmlLONEWORKER/>");
        startConnected();
        run("TIMER=10");
        // With protection off, TIMER= only answers SETTIMER=0 and sends no reply 20.
        assertEquals("SETTIMER=0", rs.events().get(rs.events().size() - 1));
        assertFalse(rs.replied(20));

        // After send(44), the same command starts the working timer.
        rs.send(44);
        rs.command("TIMER=10");
        RunningService.waitFor(() -> rs.replied(20));
        // TIMER=10 arrives as arg1 600, ten minutes in seconds.
        assertEquals(600, reply(20).arg1);
        rs.command("TIMER=0");
        RunningService.waitFor(() -> rs.replied(21));
    }

    @Test
    public void syncIpAndFinishMoveTheServerLink() throws Exception {
        startConnected();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int port = RunningService.freePort();
        MonitoringServerStub other = new MonitoringServerStub(port, new PrintStream(output, true));
        other.start();
        try {
            rs.command("SYNC=127.0.0.1:" + port);
            // The move is seen as event 11 in the second server's output.
            RunningService.waitFor(() -> output.toString().contains("EVENT=11,"));

            // The next event leaves the old server's link for the new address.
            rs.command("IP=127.0.0.1:" + port + "\nMODEACC=?");
            RunningService.waitFor(() -> output.toString().contains("\nMODEACC="));
            // The MODEACC report reached only the new server, never the old one.
            assertFalse(rs.events().stream().anyMatch(l -> l.startsWith("MODEACC=")));

            other.send("FINISH");
            // FINISH resets the server address, clears the registration id and stops the service.
            RunningService.waitFor(() -> rs.replied(49));
            assertEquals("primary-server.example", Preferences.getServerIp());
            Preferences.setServerIp("127.0.0.1");
            assertEquals("", Preferences.getRegistrationId());
            assertTrue(shadowOf(rs.service).isStoppedBySelf());
        } finally {
            other.close();
        }
    }

    @Test
    public void deviceCommandsActAndModeAccIsSetAndReported() throws Exception {
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        shadowOf(rs.app.getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(rs.app.getPackageManager()).addIntentFilterForActivity(notes, launcher);
        startConnected();
        // The engine's init callback is invoked by hand with SUCCESS, so SPEECH= has a ready
        // engine to speak with.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        rs.command("FINISHLAUNCHER");
        rs.command("LAUNCHAPP=com.example.notes");
        rs.command("SPEECH=Hello");
        rs.command("STOP");
        rs.command("LICENSE=LIC123456");
        rs.command("MODEACC=1,0,1,30,1");
        // The report goes out once the setting commands before it have run.
        run("MODEACC=?");
        // MODEACC=1,0,1,30,1 comes back with each 1 or 0 as true or false and the 30 unchanged.
        assertEquals("MODEACC=true,false,true,30,true", rs.events().get(rs.events().size() - 1));
        assertEquals("Hello", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertEquals("LIC123456", Preferences.getLicence());
        List<Intent> broadcasts = shadowOf(rs.app).getBroadcastIntents();
        assertTrue(broadcasts.stream().anyMatch(i -> "com.miverel.esafeme.launcher.EXIT".equals(i.getAction())));
        assertTrue(broadcasts.stream().anyMatch(i -> "com.miverel.esafeme.loneworker.STOP".equals(i.getAction())));
        Intent started;
        // Skips other started activities, such as any launcher start, until the notes component or
        // the end of the queue is reached.
        do {
            started = shadowOf(rs.app).getNextStartedActivity();
        } while (started != null && !notes.equals(started.getComponent()));
        assertTrue("LAUNCHAPP opens the app", started != null);
    }

    @Test
    public void trackingCommandSendsTheAskedNumberOfTracks() throws Exception {
        startConnected();
        rs.command("TRACKING=3,10");
        // TRACKING=3,10 asks for three tracks, counted as EVENT=6 lines.
        RunningService.waitFor(() -> tracks() == 3);
        // A further 60 s of looper time and a short real sleep give any extra track time to appear
        // before the count is checked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(300);
        assertEquals("the tracking ends after 3 tracks", 3, tracks());
    }

    private long tracks() {
        return rs.events().stream().filter(e -> e.startsWith("EVENT=6,")).count();
    }

    @Test
    public void smsCommandsRunWhenEncryptedAndOnlyAlertsInPlainText() throws Exception {
        Preferences.setRegistrationId("R1");
        startConnected();
        // Kept so the test can show that the plain-text IP= left the port unchanged.
        int port = rs.port;
        int syncPort = RunningService.freePort();
        ByteArrayOutputStream synced = new ByteArrayOutputStream();
        MonitoringServerStub other = new MonitoringServerStub(syncPort, new PrintStream(synced, true));
        other.start();

        // Plain text: the authorised-only IP=, STOP, SYNC= and MODEACC= are refused, ALERT= runs.
        assertTrue(rs.service.onSMSReceived("+33600000000", "ESAFEME#IP=127.0.0.1:9#STOP#ALERT=Fire on floor 2#MODEACC=1,1,1,15,1#SYNC=127.0.0.1:" + syncPort));
        RunningService.idle();
        assertEquals(port, Preferences.getServerPort());
        assertFalse(shadowOf(rs.app).getBroadcastIntents().stream().anyMatch(i -> "com.miverel.esafeme.loneworker.STOP".equals(i.getAction())));
        Message alert = reply(14);
        // ALERT= reaches the client as reply 14, with arg1 -1 and the text under data.
        assertEquals(-1, alert.arg1);
        assertEquals("Fire on floor 2", ((Bundle) alert.obj).getString("data"));
        // Still 0, so the plain-text MODEACC= was refused.
        assertEquals(0, Preferences.getPeriodicRegister());

        // Encrypted with the key of the current ten minutes (UTC): they run.
        while (System.currentTimeMillis() % 600000 > 595000)
            Thread.sleep(500);
        Date now = new Date();
        SimpleDateFormat hour = new SimpleDateFormat("yyyyMMddHH", Locale.US);
        hour.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The key joins the registration id set above, the UTC hour and the slot's start minute.
        // At 12:37 UTC, now.getTime() / 600000 % 6 is 3, so the minute part is 30.
        String key = "neo" + "R1" + "safe" + hour.format(now) + String.format(Locale.US, "%02d", now.getTime() / 600000 % 6 * 10);
        assertTrue(rs.service.onSMSReceived("+33600000000", "ESAFEME#" + new AESCrypt(key).encrypt("SYNC=127.0.0.1:" + syncPort + "#MODEACC=1,1,1,15,1")));
        RunningService.idle();
        RunningService.waitFor(() -> synced.toString().contains("EVENT=11,"));
        // The fourth MODEACC field, 15, becomes the periodic register.
        assertEquals(15, Preferences.getPeriodicRegister());
        assertTrue(rs.service.onSMSReceived("+33600000000", "ESAFEME#" + new AESCrypt(key).encrypt("IP=127.0.0.1:" + (port + 1) + "#STOP")));
        RunningService.idle();
        // The encrypted IP= moved the port up by one.
        assertEquals(port + 1, Preferences.getServerPort());
        assertTrue(shadowOf(rs.app).getBroadcastIntents().stream().anyMatch(i -> "com.miverel.esafeme.loneworker.STOP".equals(i.getAction())));
        assertFalse("not a command", rs.service.onSMSReceived("+33600000000", "Hello"));
        other.close();
        // split yields one more part than there are matches, so length - 1 counts EVENT=11 lines;
        // exactly one means the plain-text SYNC= sent none.
        assertEquals(1, synced.toString().split("EVENT=11,").length - 1);
    }
}
