/*
 * Serves HTTP on a free loopback port, with one root context that handles every path. Each
 * request's URI, including its query, is logged before the stored body (if any) is sent. url()
 * builds absolute addresses from the bound port. hits() waits for a first matching request, while
 * count() reads the log immediately.
 */
package com.tellalin.sdk;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local HTTP server for tests: answers each path with the body set for it (else an empty 200)
 * and records every request (path and query).
 */
public class TestServer {
    /**
     * The server thread appends to this list while the test thread reads and clears it, hence the
     * copy-on-write list.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] body = bodies.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer the response has no body; otherwise the exact body
            // length is sent.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void serve(String path, String body) {
        bodies.put(path, body);
    }

    /**
     * How many requests went to the path, after waiting up to two seconds for at least one.
     */
    public long hits(String path) throws InterruptedException {
        // Waits at most 40 × 50 ms = 2 s, and stops as soon as one request arrives, so a second,
        // slower duplicate is not waited for.
        for (int i = 0; i < 40 && count(path) == 0; i++) {
            Thread.sleep(50);
        }
        return count(path);
    }

    public long count(String path) {
        // Matches the exact path or the path followed by a query, so "/t/close" counts
        // "/t/close?s=…" but not "/t/closed".
        return requests.stream().filter(r -> r.equals(path) || r.startsWith(path + "?")).count();
    }

    public void stop() {
        server.stop(0);
    }
}
