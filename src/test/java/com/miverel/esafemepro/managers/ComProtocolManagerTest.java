/*
 * Drives ComProtocolManager end to end against the in-process server of RunningService. Events
 * produced while the server is down are stored through EventHandler and sent once the server is
 * up. Commands pushed by the server reach the manager's listeners, also after the server restarts.
 * The event count is read through an EventHandlerReceiver on the main looper and polled with
 * RunningService.waitFor, so each step waits for the asynchronous store before the next check.
 */
package com.miverel.esafemepro.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.miverel.esafemepro.database.EventHandler;
import com.miverel.esafemepro.database.EventHandlerReceiver;
import com.miverel.esafemepro.models.CurrentLocation;
import com.miverel.esafemepro.models.Event;
import com.miverel.esafemepro.support.RunningService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComProtocolManagerTest {

    private final RunningService rs = new RunningService();
    private final List<String> commands = new ArrayList<>();
    /**
     * Starts at -2, a value no real count takes, so a wait for 3 or for 0 cannot pass before the
     * first answer.
     */
    private int count = -2;

    @After
    public void tearDown() throws Exception {
        rs.close();
    }

    @Test
    public void eventsWaitForTheServerAndCommandsComeBackAfterAReconnection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The app's server address, with the server down
        rs.withServer().server.close();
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
        // Every event takes its time and coordinates from CurrentLocation, so the location is set
        // before the events are built.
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
        // Three events are kept: start, tag2 in place of tag1 as the last tag, and model.
        RunningService.waitFor(() -> count == 3);

        rs.startServer();
        // What the service's event alarm does.
        EventHandler.getEventsCount(context, ComProtocolManager.getInstance().getEventHandlerReceiver());
        // Once the count reaches the manager's own receiver, the stored events are sent. The wait
        // ends when the server holds all three.
        RunningService.waitFor(() -> rs.events().size() == 3);
        // The events arrive in storage order, tag1 is absent, and the model event's data is sent
        // as it stands.
        assertEquals(Arrays.asList(new String(start.getBytes()), new String(tag2.getBytes()), "MODEL=X"), rs.events());
        // The start event also carries its location fields, with the coordinates written to five
        // decimals: 48.856613 as 48.85661 and 2.352222 as 2.35222.
        assertTrue(rs.events().get(0).startsWith("EVENT=1,,") && rs.events().get(0).endsWith(",1,20231114221320,48.85661,2.35222,0,0,0"));
        EventHandler.getEventsCount(context, counter);
        // A count of 0 shows that events are removed from the store once sent.
        RunningService.waitFor(() -> count == 0);

        rs.command("TIMER=10");
        RunningService.waitFor(() -> commands.contains("TIMER=10"));

        // The server restarts: the app connects again by itself.
        rs.server.close();
        rs.startServer();
        // A second connection on the server shows that the app reconnected without being told to.
        RunningService.waitFor(() -> rs.connections() == 2);
        rs.command("STOP");
        RunningService.waitFor(() -> commands.contains("STOP"));
        // Exactly two commands arrive, in order and without the off-main-thread prefix.
        assertEquals(Arrays.asList("TIMER=10", "STOP"), commands);
    }

    private static Event newEvent(int type, String data) {
        return new Event(type, data.getBytes(), 1700000000000L, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(),
                (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(),
                CurrentLocation.getInstance().getBearing(), "");
    }
}
