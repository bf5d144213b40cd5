/*
 * Stand-in for the monitoring server (not served): it listens on loopback at the given port,
 * accepts the app's connection (ComProtocolManager), prints each event line the app sends, and
 * sends the app command lines (OK, STOP, TIMER=10, ...) read from standard input, or from a file
 * given as second argument, whose lines are sent to every new connection.
 *
 *   java -cp target/classes com.miverel.stubs.MonitoringServerStub 9003 [commands.txt]
 */
package com.miverel.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class MonitoringServerStub {

    private final ServerSocket serverSocket;
    private final PrintStream out;
    private final List<String> commandsOnConnect = new ArrayList<>();
    private Socket client;

    public MonitoringServerStub(int port, PrintStream out) throws IOException {
        this.out = out;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    /**
     * Accepts connections on a thread of its own; a new connection replaces the previous one.
     */
    public void start() {
        Thread acceptThread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    out.println("# connection from " + socket.getRemoteSocketAddress());
                    synchronized (this) {
                        if (serverSocket.isClosed()) {
                            // Accepted while close() ran: no connection outlives the server.
                            socket.close();
                            break;
                        }
                        if (client != null)
                            client.close();
                        client = socket;
                        notifyAll();
                    }
                    for (String command : commandsOnConnect)
                        send(command);
                    new Thread(() -> print(socket)).start();
                } catch (IOException | InterruptedException e) {
                    if (!serverSocket.isClosed())
                        out.println("# accept failed: " + e.getMessage());
                }
            }
        });
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    private void print(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null)
                out.println(line);
        } catch (IOException e) {
            // closed below
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        out.println("# connection closed");
    }

    /**
     * Sends one command line, waiting for the app to be connected.
     */
    public synchronized void send(String command) throws IOException, InterruptedException {
        while (client == null || client.isClosed())
            wait();
        OutputStream os = client.getOutputStream();
        os.write((command + "\n").getBytes(StandardCharsets.UTF_8));
        os.flush();
    }

    public synchronized void close() throws IOException {
        serverSocket.close();
        if (client != null)
            client.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: MonitoringServerStub <port> [commands file]");
            System.exit(2);
        }
        MonitoringServerStub server = new MonitoringServerStub(Integer.parseInt(args[0]), System.out);
        if (args.length > 1)
            server.commandsOnConnect.addAll(Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8));
        server.start();
        System.out.println("# listening on " + server.serverSocket.getLocalSocketAddress());
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            if (!line.trim().isEmpty())
                server.send(line.trim());
        }
        // Without standard input (file mode, or input closed) the server keeps running.
        Thread.currentThread().join();
    }
}
