/*
 * Keeps at most one socket to the configured server, plus short-lived sockets for events that
 * carry their own destination. Connecting, writing events and the close asked for by stop all run
 * on one single-thread executor, so they never overlap. Each open socket gets its own reader
 * thread, and the main-thread handler carries incoming lines to the listeners and runs the delayed
 * reconnect. The socket field is shared by these threads and is read and replaced only under this
 * object's lock.
 */
package com.miverel.esafemepro.managers;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.database.EventHandler;
import com.miverel.esafemepro.database.EventHandlerReceiver;
import com.miverel.esafemepro.models.Event;
import com.miverel.esafemepro.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TCP link to the monitoring server at Preferences' server address and port. Stored events go
 * out oldest first, one Event.getBytes() line each, and are deleted once written; the others stay
 * stored for the next connection. Every line the server sends is handed to the listeners on the
 * main thread. The connection is opened when the events are counted (the service's event alarm,
 * data connection back), when a priority event is stored, and again a few seconds after it broke.
 */
public class ComProtocolManager implements EventHandlerReceiver.Receiver {
    private static final String TAG = ComProtocolManager.class.getSimpleName();

    private static final int CONNECT_TIMEOUT = 10000;
    private static final long RECONNECT_DELAY = 5000L;

    private static ComProtocolManager instance;

    public interface IComProtocolManagerListener {
        void onDataReceived(String data);
    }

    /**
     * Copy-on-write lets the main thread iterate the listeners while others are added or removed
     * from another thread, without a ConcurrentModificationException.
     */
    private final List<IComProtocolManagerListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final EventHandlerReceiver eventHandlerReceiver;
    /**
     * A single Runnable instance, so stop() can cancel a pending reconnect with removeCallbacks.
     */
    private final Runnable reconnect = this::connectAndSend;

    private Socket socket;
    /** "ip:port" that the open socket was connected to. */
    private String address;

    public static synchronized ComProtocolManager getInstance() {
        if (instance == null)
            instance = new ComProtocolManager();
        return instance;
    }

    private ComProtocolManager() {
        eventHandlerReceiver = new EventHandlerReceiver(handler);
        eventHandlerReceiver.setListener(this);
    }

    public void addListener(IComProtocolManagerListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(IComProtocolManagerListener listener) {
        listeners.remove(listener);
    }

    public EventHandlerReceiver getEventHandlerReceiver() {
        return eventHandlerReceiver;
    }

    /**
     * Closes the connection. Stored events stay; the next count or priority event reconnects.
     */
    public void stop() {
        handler.removeCallbacks(reconnect);
        // The close is queued on the executor, so a connect or send that is already queued runs
        // first and its socket is the one closed. Because close() then reports the socket as not
        // current, the reader's broken() schedules no reconnect.
        executor.execute(() -> close(getSocket()));
    }

    @Override
    public void onEventSaved(int priority) {
        // With a socket open, every new event is sent at once. With none, only a priority above 0
        // opens one, and a priority 0 event saved while offline stays stored until the next count
        // or priority event.
        if (getSocket() != null || priority > 0)
            connectAndSend();
    }

    @Override
    public void onEventsCount(int count) {
        connectAndSend();
    }

    private void connectAndSend() {
        executor.execute(() -> {
            if (connect())
                sendEvents();
        });
    }

    private synchronized Socket getSocket() {
        return socket;
    }

    /**
     * The link follows the server setting: a socket open to another address than the stored one
     * (changed by IP=) is closed, and the stored address connected.
     */
    private boolean connect() {
        String ip = Preferences.getServerIp();
        int port = Preferences.getServerPort();
        Socket open = getSocket();
        if (open != null) {
            if ((ip + ":" + port).equals(address))
                return true;
            close(open);
        }
        // A missing IP or a port of 0 or below leaves the link closed without any attempt.
        if (TextUtils.isEmpty(ip) || port <= 0)
            return false;
        final Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "connection to " + ip + ":" + port + " failed: " + e.getMessage());
            closeQuietly(s);
            return false;
        }
        Log.i(TAG, "connected to " + ip + ":" + port);
        synchronized (this) {
            socket = s;
            address = ip + ":" + port;
        }
        // The reader starts only after socket is set. Even a disconnect that comes at once hands
        // close() the current socket, so a reconnect is scheduled.
        new Thread(() -> read(s), TAG).start();
        return true;
    }

    private void read(Socket s) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream()));
            String line;
            // readLine returns null when the server closes its side and throws when the socket is
            // closed here. Both lead to broken(), where close() tells a stop() apart from a real
            // break.
            while ((line = reader.readLine()) != null) {
                final String data = line.trim();
                if (!data.isEmpty())
                    handler.post(() -> {
                        for (IComProtocolManagerListener listener : listeners)
                            listener.onDataReceived(data);
                    });
            }
        } catch (IOException e) {
            Log.e(TAG, "connection lost: " + e.getMessage());
        }
        broken(s);
    }

    private void sendEvents() {
        Event event;
        // Every pass reloads from storage, so the loop ends only when loadEvent finds nothing.
        // deleteEvent must remove the event just handled, or that event would be loaded again.
        while ((event = EventHandler.loadEvent(App.getContext())) != null) {
            if (!TextUtils.isEmpty(event.getDest())) {
                sendTo(event.getDest(), event);
            } else {
                Socket s = getSocket();
                if (s == null)
                    return;
                try {
                    OutputStream out = s.getOutputStream();
                    out.write(event.getBytes());
                    out.write('\n');
                    out.flush();
                } catch (IOException e) {
                    Log.e(TAG, "event " + event.getType() + " not sent: " + e.getMessage());
                    // The failed event is not deleted, so it is still stored when the next
                    // reconnect sends events.
                    broken(s);
                    return;
                }
            }
            EventHandler.deleteEvent(App.getContext(), event);
        }
    }

    /**
     * An event with a dest ("host:port", from SYNC=) goes to that server on a connection of its
     * own. It is tried once, so a wrong address cannot hold back the events behind it.
     */
    private void sendTo(String dest, Event event) {
        int colon = dest.lastIndexOf(':');
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(dest.substring(0, colon), Integer.parseInt(dest.substring(colon + 1))), CONNECT_TIMEOUT);
            OutputStream out = s.getOutputStream();
            out.write(event.getBytes());
            out.write('\n');
            out.flush();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "event " + event.getType() + " not sent to " + dest + ": " + e.getMessage());
        }
    }

    /**
     * The server or the network ended the connection: close it and try again a little later.
     */
    private void broken(Socket s) {
        // Only the call that really cleared the current socket schedules a reconnect. A connection
        // seen broken by both the reader and a failed write therefore posts only one reconnect.
        if (close(s))
            handler.postDelayed(reconnect, RECONNECT_DELAY);
    }

    /**
     * Returns true if s was the open connection, false if it was already closed (by stop()).
     */
    private boolean close(Socket s) {
        boolean current;
        synchronized (this) {
            current = s != null && s == socket;
            if (current)
                socket = null;
        }
        closeQuietly(s);
        return current;
    }

    private static void closeQuietly(Socket s) {
        if (s == null)
            return;
        try {
            s.close();
        } catch (IOException e) {
            Log.e(TAG, "close: " + e.getMessage());
        }
    }
}
