package com.miverel.esafemepro.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.database.EventHandler;
import com.miverel.esafemepro.database.EventHandlerReceiver;
import com.miverel.esafemepro.models.CurrentLocation;
import com.miverel.esafemepro.models.Event;
import com.miverel.stubs.MonitoringServerStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ComProtocolManagerTest {

    private final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
    private final PrintStream serverLog = new PrintStream(serverOutput, true);
    private final List<String> commands = new ArrayList<>();
    private MonitoringServerStub server;
    private int count = -2;

    @After
    public void tearDown() throws Exception {
        ComProtocolManager.getInstance().stop();
        if (server != null)
            server.close();
    }

    @Test
    public void eventsWaitForTheServerAndCommandsComeBackAfterAReconnection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Preferences.setServerIp("127.0.0.1");
        Preferences.setServerPort(port);
        ComProtocolManager.getInstance().addListener(data ->
                commands.add(Looper.myLooper() == Looper.getMainLooper() ? data : "off main thread: " + data));
        EventHandlerReceiver counter = new EventHandlerReceiver(new Handler(Looper.getMainLooper()));
        counter.setListener(new EventHandlerReceiver.Receiver() {
            @Override
            public void onEventSaved(int priority) {
            }

            @Override
            public void onEventsCount(int c) {
                count = c;
            }
        });

        Location location = new Location("gps");
        location.setLatitude(48.856613);
        location.setLongitude(2.352222);
        location.setTime(1700000000000L);
        CurrentLocation.getInstance().set(location);
        Event start = newEvent(1, "");
        Event tag1 = newEvent(10, "B1");
        Event tag2 = newEvent(10, "B2");
        Event model = newEvent(50, "MODEL=X");
        model.setPriority(1);

        // Server down: all are kept, but only the last tag of those waiting.
        start.send();
        tag1.sendLastTagOnly();
        tag2.sendLastTagOnly();
        model.send();
        EventHandler.getEventsCount(context, counter);
        waitFor(() -> count == 3);

        startServer(port);
        // What the service's event alarm does.
        EventHandler.getEventsCount(context, ComProtocolManager.getInstance().getEventHandlerReceiver());
        waitFor(() -> eventLines().size() == 3);
        assertEquals(Arrays.asList(new String(start.getBytes()), new String(tag2.getBytes()), "MODEL=X"), eventLines());
        assertTrue(eventLines().get(0).startsWith("EVENT=1,,") && eventLines().get(0).endsWith(",1,20231114221320,48.85661,2.35222,0,0,0"));
        EventHandler.getEventsCount(context, counter);
        waitFor(() -> count == 0);

        server.send("TIMER=10");
        waitFor(() -> commands.contains("TIMER=10"));

        // The server restarts: the app connects again by itself.
        server.close();
        startServer(port);
        waitFor(() -> serverOutput.toString().split("# connection from").length == 3);
        server.send("STOP");
        waitFor(() -> commands.contains("STOP"));
        assertEquals(Arrays.asList("TIMER=10", "STOP"), commands);
    }

    /**
     * The port may stay busy until the app has closed its side of a former connection.
     */
    private void startServer(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                server = new MonitoringServerStub(port, serverLog);
                break;
            } catch (BindException e) {
                if (i == 100)
                    throw e;
                Thread.sleep(50);
            }
        }
        server.start();
    }

    private static Event newEvent(int type, String data) {
        return new Event(type, data.getBytes(), 1700000000000L, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(),
                (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                CurrentLocation.getInstance().getBearing(), "");
    }

    private List<String> eventLines() {
        List<String> lines = new ArrayList<>();
        for (String line : serverOutput.toString().split("\n")) {
            if (!line.isEmpty() && !line.startsWith("#"))
                lines.add(line);
        }
        return lines;
    }

    /**
     * Runs the main looper (one simulated second per round) until the condition holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
