/*
 * Stand-in for the SDK's backend, a game's server: an HTTP server on 127.0.0.1 that answers each
 * posted event with the response its starter set for the event's name, acknowledges any other
 * event by its name, and keeps the events it received for its starter to read.
 */
package com.ixdanix.spilsdk.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkBackend {
    public static final int DEFAULT_PORT = 18089;

    // The running server and its state are kept with the JVM's system properties, in JDK types, so
    // that a second start in the same JVM (from another class loader, too) finds them.
    private static final String KEY = "com.ixdanix.spilsdk.backend.SdkBackend.";

    private final int port;
    private final HttpServer server;
    private final Map<String, String> responses;
    private final List<String> received;
    private final Set<String> withheld;

    @SuppressWarnings("unchecked")
    private SdkBackend(int port, Object[] state) {
        this.port = port;
        this.server = (HttpServer) state[0];
        this.responses = (Map<String, String>) state[1];
        this.received = (List<String>) state[2];
        this.withheld = (Set<String>) state[3];
    }

    /** Starts the server on 127.0.0.1:port, or returns the one already running there. */
    public static synchronized SdkBackend start(int port) {
        Object[] state = (Object[]) System.getProperties().get(KEY + port);
        if (state == null) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                state = new Object[] {server, new ConcurrentHashMap<String, String>(),
                        Collections.synchronizedList(new ArrayList<String>()), ConcurrentHashMap.<String>newKeySet()};
                final SdkBackend backend = new SdkBackend(port, state);
                server.createContext("/", new HttpHandler() {
                    public void handle(HttpExchange exchange) throws IOException {
                        backend.handle(exchange);
                    }
                });
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.getProperties().put(KEY + port, state);
        }
        return new SdkBackend(port, state);
    }

    private void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            body.write(buffer, 0, read);
        }
        String event = body.toString("UTF-8");
        int status = 200;
        String reply;
        try {
            String name = new JSONObject(event).getString("name");
            if (withheld.contains(name)) {
                status = 503;
                reply = "busy";
            } else {
                received.add(event);
                reply = responses.get(name);
                if (reply == null) {
                    reply = new JSONObject().put("name", name).put("type", "ack")
                            .put("ts", System.currentTimeMillis()).put("data", new JSONObject()).toString();
                }
            }
        } catch (JSONException e) {
            status = 400;
            reply = "not an event";
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Forgets the set responses, the withheld names and the received events. */
    public void reset() {
        responses.clear();
        withheld.clear();
        received.clear();
    }

    /** Answers events of this name with responseJson. */
    public void respondTo(String eventName, String responseJson) {
        responses.put(eventName, responseJson);
    }

    /** Turns events of this name away as busy (503), so they get no reply, until reset. */
    public void withhold(String eventName) {
        withheld.add(eventName);
    }

    /** The events received, oldest first: {"name", "data", "customData", "queued"}. */
    public List<JSONObject> received() {
        List<JSONObject> events = new ArrayList<JSONObject>();
        synchronized (received) {
            for (String event : received) {
                try {
                    events.add(new JSONObject(event));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return events;
    }

    public synchronized void stop() {
        server.stop(0);
        System.getProperties().remove(KEY + port);
    }
}
