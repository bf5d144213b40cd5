/*
 * Drives MainService through its Messenger interface from the test thread. withServer() picks a
 * port, points Preferences at it and starts the stub, and settings() writes XML files. start()
 * then creates the service and registers a client. send() and command() exchange traffic in both
 * directions. events(), connections() and hasEvent() read what the stub logged. Replies reach a
 * handler on the main looper, so idle() or waitFor() must run before replies is read. All stub
 * output goes into one in-memory buffer, which every query parses again from the start.
 */
package com.miverel.esafemepro.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.managers.ComProtocolManager;
import com.miverel.esafemepro.models.MenuParameters;
import com.miverel.esafemepro.models.ScalesParameters;
import com.miverel.esafemepro.services.MainService;
import com.miverel.stubs.MonitoringServerStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test support: MainService running under Robolectric as the program joins it, with the
 * monitoring stand-in server from stubs/ on the other end of its link and a client bound by
 * Messenger. Settings files are written into the files dir before start().
 * Call close() in @After: the settings are process-wide singletons that outlive a test.
 */
public class RunningService implements AutoCloseable {

    public final Application app = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
    /**
     * Autoflush pushes each line the stub prints into serverOutput at once, so a query sees it
     * without an explicit flush.
     */
    private final PrintStream serverLog = new PrintStream(serverOutput, true);
    public MonitoringServerStub server;
    public int port;
    public ServiceController<MainService> controller;
    public MainService service;
    private Messenger serviceMessenger;
    /** Every reply the service sent to the bound client. */
    public final List<Message> replies = new ArrayList<>();
    /**
     * The handler copies each message with Message.obtain(msg) because the looper may recycle the
     * original once dispatch returns.
     */
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        replies.add(Message.obtain(msg));
        return true;
    }));

    /** Writes a settings file (pro.xml, loneworker.xml, mdm.xml, menu.xml, scales.xml). */
    public RunningService settings(String fileName, String xml) throws IOException {
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), fileName))) {
            w.write(xml);
        }
        return this;
    }

    /** Starts the stand-in server on a free loopback port and points the app at it. */
    public RunningService withServer() throws Exception {
        // freePort closes its socket before returning, so the port is free again for startServer
        // to bind.
        port = freePort();
        Preferences.setServerIp("127.0.0.1");
        Preferences.setServerPort(port);
        startServer();
        return this;
    }

    /** A loopback port that nothing listens on. */
    public static int freePort() throws IOException {
        // Port 0 asks the system for any free port. The try-with-resources closes the socket,
        // leaving only the number.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** Starts (again) the stand-in server on the same port. */
    public void startServer() throws Exception {
        // Retries the bind every 50 ms because a port held by an earlier stub may not be released
        // yet. On the 101st failure (i == 100) it rethrows, after 100 sleeps of about 5 s in
        // total.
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

    /** Creates the service, as a start does, and binds a client that registers (message 1). */
    public RunningService start() {
        // Closes a link that a previous test's last events reopened to its own server, so the next
        // link opens to this test's server
        ComProtocolManager.getInstance().stop();
        // startCommand(0, 1) delivers one start with no flags and start id 1, as a started service
        // would receive it.
        controller = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        service = controller.get();
        // Calls onBind directly to get the service's binder. Message 1, sent next with the client
        // as replyTo, is the registration.
        serviceMessenger = new Messenger(service.onBind(new Intent(app, MainService.class)));
        send(1);
        return this;
    }

    /** Sends a message to the service as a bound client, then runs the main looper. */
    public void send(int what) {
        send(Message.obtain(null, what));
    }

    public void send(Message msg) {
        // Setting replyTo routes every answer to the client handler, which collects replies.
        msg.replyTo = client;
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            // Turns the checked RemoteException into an assertion failure, so tests need not
            // declare it.
            throw new AssertionError(e);
        }
        // Runs the message, and anything it posts, before send returns.
        idle();
    }

    /** Sends the server a command line, as the monitoring server does. */
    public void command(String line) throws Exception {
        server.send(line);
    }

    public boolean replied(int what) {
        for (Message m : replies)
            if (m.what == what)
                return true;
        return false;
    }

    /** The event lines the server received, in order. */
    public List<String> events() {
        List<String> lines = new ArrayList<>();
        // Lines that start with "#" are the stub's own notes, such as its connection notices. They
        // are dropped together with empty lines.
        for (String line : serverOutput.toString().split("\n")) {
            if (!line.isEmpty() && !line.startsWith("#"))
                lines.add(line);
        }
        return lines;
    }

    /** How many times the app connected to the stand-in server. */
    public int connections() {
        // Counts the notices by splitting on them. Two connections give three pieces, so the
        // result is 3 - 1 = 2.
        return serverOutput.toString().split("# connection from").length - 1;
    }

    /** True when an event line of this type (and data prefix, "" for any) reached the server. */
    public boolean hasEvent(int type, String dataPrefix) {
        for (String line : events()) {
            // The comma after the type keeps EVENT=1 from matching EVENT=12. For type 50 only, a
            // raw line without the EVENT= prefix also counts when it starts with dataPrefix.
            if (line.startsWith("EVENT=" + type + "," + dataPrefix)
                    || (type == 50 && line.startsWith(dataPrefix) && !line.startsWith("EVENT=")))
                return true;
        }
        return false;
    }

    /** Asks the service to hand its waiting events on now, as its periodic check does. */
    public void flushEvents() {
        // Passes the protocol manager's own receiver, so the count is delivered where the
        // service's check would deliver it.
        com.miverel.esafemepro.database.EventHandler.getEventsCount(app,
                ComProtocolManager.getInstance().getEventHandlerReceiver());
    }

    public static void idle() {
        // Runs every task due now without moving the simulated clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (a simulated second per round) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Each round moves the clock one simulated second and sleeps 20 ms of real time so the
        // stub's threads can make progress. This gives at most 300 simulated seconds and about 6
        // real seconds before the final check fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!condition.getAsBoolean())
            throw new AssertionError("condition not met in time");
    }

    @Override
    public void close() throws Exception {
        // controller is set only once start() has run. The service is removed from both
        // singletons' listener lists so that they stop holding the destroyed service.
        if (controller != null) {
            controller.destroy();
            MenuParameters.getInstance().removeListener(service);
            ScalesParameters.getInstance().removeListener(service);
        }
        // Stops the link even when start() never ran, the same cleanup that start() does first.
        ComProtocolManager.getInstance().stop();
        // server is null unless withServer() was called.
        if (server != null)
            server.close();
    }
}
