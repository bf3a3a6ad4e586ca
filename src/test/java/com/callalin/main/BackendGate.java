/*
 * Puts a loopback HTTP relay in front of the backend and points the app's server setting at it, so
 * that tests can simulate an outage by flipping one shared flag. Each request has its body read
 * first. While the flag is set, the request is recorded and refused. Otherwise it is replayed
 * against the backend with the same method, path, query, headers and body, and the backend's
 * status, content type and body are copied back.
 */
package com.callalin.main;

import com.callalin.android.Application;
import com.callalin.stub.backend.BackendStub;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A way in to the backend stand-in that can be shut, as an outage would: while down, every request the
 * app makes is answered 503 with no backend body. Start it in @BeforeClass after Backend.start(): it
 * points the app's server setting at itself.
 */
final class BackendGate {
    /**
     * Volatile because the test thread writes it while the relay's pool threads read it; without
     * it a handler could keep seeing a stale value.
     */
    static volatile boolean down;
    /**
     * Handler threads append while the test thread streams it, hence copy-on-write. Entries read
     * like "GET /events", without the query. The list is never cleared, so counts add up over the
     * whole run.
     */
    private static final List<String> refused = new CopyOnWriteArrayList<>();

    /** How many requests starting so ("GET /events", or "" for all) were turned away. */
    static int refused(String start) {
        // A prefix match, so "GET /events" also counts "GET /events/5".
        return (int) refused.stream().filter(r -> r.startsWith(start)).count();
    }

    static void start(BackendStub backend) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One root context catches every path. The backend's base URL is read again on each
        // request.
        server.createContext("/", x -> pass(x, backend.baseUrl()));
        // A cached pool keeps one slow backend call from holding up the others. Daemon threads let
        // the JVM exit, since the server is never stopped.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-gate");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.setProperty(Application.SERVER_URL_SETTING, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void pass(HttpExchange x, String backend) throws IOException {
        byte[] body = x.getRequestBody().readAllBytes();
        if (down) {
            refused.add(x.getRequestMethod() + " " + x.getRequestURI().getRawPath());
            answer(x, 503, "text/plain", "Service Unavailable".getBytes());
            return;
        }
        String query = x.getRequestURI().getRawQuery();
        // The raw path and query stay percent-encoded, so "/events?since=5" reaches the backend
        // byte for byte.
        HttpURLConnection c = (HttpURLConnection) new URL(backend + x.getRequestURI().getRawPath() + (query == null ? "" : "?" + query)).openConnection();
        c.setRequestMethod(x.getRequestMethod());
        for (Map.Entry<String, List<String>> h : x.getRequestHeaders().entrySet()) {
            // The connection sets these two headers itself for the new target; a copied Host would
            // name the relay's port.
            if (!h.getKey().equalsIgnoreCase("Content-Length") && !h.getKey().equalsIgnoreCase("Host")) {
                for (String v : h.getValue()) c.addRequestProperty(h.getKey(), v);
            }
        }
        // Output is enabled only for a non-empty body, because doOutput on a GET makes
        // HttpURLConnection send a POST.
        if (body.length > 0) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body); }
        }
        int status = c.getResponseCode();
        // Statuses of 400 and above come through the error stream, which can be null; the empty
        // array below covers that.
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        answer(x, status, c.getContentType(), in == null ? new byte[0] : in.readAllBytes());
    }

    private static void answer(HttpExchange x, int status, String type, byte[] bytes) throws IOException {
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells the exchange there is no body; 0 would mean a chunked body of
        // unknown length.
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }
}
