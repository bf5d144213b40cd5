/*
 * Stand-in for the registration (licence / sign-in) web service (not served): it listens on loopback
 * at the given port, prints each request (method and form parameters) and refuses every one with
 * the JSON answer {"Status":"KO","Message":"..."}. It never registers anybody.
 *
 *   java -cp target/classes com.miverel.stubs.RegistrationServerStub 8080
 */
package com.miverel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class RegistrationServerStub {

    public static final String REFUSAL = "Registration refused: this registration service is a stand-in";

    private final HttpServer server;
    private final PrintStream out;

    /**
     * Port 0 takes a free port (see getPort()).
     */
    public RegistrationServerStub(int port, PrintStream out) throws IOException {
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(1);
        String form;
        try (InputStream in = exchange.getRequestBody()) {
            form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        StringBuilder line = new StringBuilder(method);
        for (String pair : form.split("&")) {
            if (!pair.isEmpty()) {
                line.append(' ').append(URLDecoder.decode(pair, StandardCharsets.UTF_8));
            }
        }
        synchronized (out) {
            out.println(line);
            out.flush();
        }

        byte[] body = ("{\"Status\":\"KO\",\"Message\":\"" + REFUSAL + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        RegistrationServerStub stub = new RegistrationServerStub(Integer.parseInt(args[0]), System.out);
        stub.start();
        System.out.println("# registration stand-in on http://127.0.0.1:" + stub.getPort() + " (refuses every request)");
    }
}
