/*
 * Robolectric tests for BroadcastSos, ESafeMeTimerSos and ButtonSosRG310: each test sends
 * broadcasts to the app's own package, drains the main looper, and then compares the ordered list
 * of events the listeners recorded. setUp writes a lone-worker settings file with an SOS count of
 * 2 and a timeout of 1000 ms and loads it before it builds BroadcastSos. Each test must call start
 * before it sends anything, and tearDown always stops the receiver.
 */
package com.miverel.esafemepro.pti;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.miverel.esafemepro.models.LoneWorkerParameters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SosBroadcastsTest {

    private Application app;
    /**
     * Every Sos handed to the listener is appended in arrival order, and the assertions compare
     * whole lists, so an extra or duplicate event fails the test.
     */
    private final List<Sos> heard = new ArrayList<>();
    private BroadcastSos broadcastSos;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The companion's SOS counts: two intents within 1 s.
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "loneworker.xml"))) {
            w.write("<loneworker><esafemeSosCounter>2</esafemeSosCounter><esafemeSosTimeout>1000</esafemeSosTimeout></loneworker>");
        }
        // Reads the file just written into the shared settings instance; without this the count
        // and timeout would not come from the XML above.
        LoneWorkerParameters.getInstance().load();
        broadcastSos = new BroadcastSos(app);
        broadcastSos.addListener(heard::add);
    }

    @After
    public void tearDown() {
        broadcastSos.stop();
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        // Robolectric only queues the broadcast on the paused main looper, and idle runs the
        // receivers, so the listener has fired before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuAndBadgeActionsRaiseTheirSource() {
        broadcastSos.start();
        send("com.miverel.esafemepro.MENU_SOS");
        // The menu and badge actions need no counting: one intent each gives one event, in sending
        // order.
        send(BadgeSos.ACTION_BADGE_SOS);
        assertEquals(Arrays.asList(Sos.MENU, Sos.BADGE), heard);
    }

    @Test
    public void companionSosNeedsItsCountWithinTheTimeout() {
        broadcastSos.start();
        // First of the two required intents, so nothing is raised yet; the second, sent with no
        // time advanced, reaches the count and raises ESAFEME_SOS once.
        send("com.miverel.esafeme.loneworker.SOS");
        assertEquals(0, heard.size());
        send("com.miverel.esafeme.loneworker.SOS");
        assertEquals(Arrays.asList(Sos.ESAFEME_SOS), heard);

        send("com.miverel.esafeme.loneworker.SOS");
        // The third intent starts a new count, then 1500 ms pass, which is more than the 1000 ms
        // timeout, so the fourth counts as a first press again and heard stays at one event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        send("com.miverel.esafeme.loneworker.SOS");
        assertEquals(1, heard.size());
    }

    @Test
    public void sosKeyCountsOnlyOnTheModelsThatHaveIt() {
        // On a model without the key, two SOS.down intents, which meet the count of 2, still raise
        // nothing.
        ShadowBuild.setModel("Pixel");
        broadcastSos.start();
        send("android.intent.action.SOS.down");
        send("android.intent.action.SOS.down");
        assertEquals(0, heard.size());
        // Stopped before the model changes and started again afterwards, so the second start runs
        // with TE620G set.
        broadcastSos.stop();

        ShadowBuild.setModel("TE620G");
        broadcastSos.start();
        send("android.intent.action.SOS.down");
        send("android.intent.action.SOS.down");
        // heard is still empty from the Pixel part, so this single event shows that the two
        // presses were counted on this model.
        assertEquals(Arrays.asList(Sos.ESAFEME_SOS), heard);
    }

    @Test
    public void timerAppAndRg310KeyReachTheirListeners() {
        List<String> events = new ArrayList<>();
        ESafeMeTimerSos timerSos = new ESafeMeTimerSos(app);
        timerSos.addListener(new ESafeMeTimerSos.IESafeMeTimerSosListener() {
            @Override
            public void onSosDetected(android.content.Context context) {
                events.add("timer sos");
            }

            @Override
            public void onStartDetected(android.content.Context context) {
                events.add("timer start");
            }
        });
        ButtonSosRG310 button = new ButtonSosRG310(app);
        // The RG310 button listener takes no arguments and is expected to fire once for the single
        // SOS.down intent below.
        button.addListener(() -> events.add("button"));
        timerSos.start();
        button.start();
        send("com.miverel.esafeme.timer.START");
        send("com.miverel.esafeme.timer.SOS");
        send("android.intent.action.SOS.down");
        // Both are stopped before the last timer SOS, so the list ends with "button": a stopped
        // receiver must not deliver.
        timerSos.stop();
        button.stop();
        send("com.miverel.esafeme.timer.SOS");
        assertEquals(Arrays.asList("timer start", "timer sos", "button"), events);
    }
}
