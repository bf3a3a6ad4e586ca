// Stand-in for the app's backend, which can't be had here: a small working replacement that serves
// the REST API HooksNetwork calls, the announcement list and Parse's installation routes, in memory,
// on a loopback port.
package com.callalin.stub.backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start with {@link #start()} (a free port) or {@link #start(int)}; point the app's backend URL at
 * {@link #baseUrl()}, its announcement URL at {@link #announcementsUrl()} and Parse's server at
 * {@link #parseServerUrl()}. Notifications only come from the debug-push route
 * {@code /test/newPushNotifications/{userId}/{all|alertId}/{DEBUG_PUSH_PASSWORD}} or
 * {@link #pushNotifications(String)}.
 */
public final class BackendStub {
    /** The password the debug-push route checks. */
    public static final String DEBUG_PUSH_PASSWORD = "hooks-debug-push";

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;
    private final Api api;

    private BackendStub(int port) throws IOException {
        store = new Store(Catalogue.load());
        api = new Api(store);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", api);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    public static BackendStub start() throws IOException {
        return start(0);
    }

    public static BackendStub start(int port) throws IOException {
        return new BackendStub(port);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** e.g. http://127.0.0.1:40123 (no trailing slash: the client appends paths starting with /). */
    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public String announcementsUrl() {
        return baseUrl() + "/announcements";
    }

    /** For Parse's configuration (it resolves classes/... against it). */
    public String parseServerUrl() {
        return baseUrl() + "/parse/";
    }

    /** Every request seen so far, as "METHOD /raw/path?rawQuery". */
    public List<String> requests() {
        synchronized (api.log) { return new ArrayList<>(api.log); }
    }

    /** Signs a user up as the sign-up route does; returns the user id. */
    public String signUp(String email, String password) {
        synchronized (store) { return (String) store.signUp(Map.of("email", email, "password", password)).get("userId"); }
    }

    /** Creates an alert for a user as the create route does (e.g. other users' alerts for popular lists); returns its id. */
    public String createAlert(String userId, String hookId, Map<String, Object> alertParams) {
        synchronized (store) {
            return (String) store.createAlert(store.user(userId), Map.of("hook_id", hookId, "alert_params", alertParams)).get("id");
        }
    }

    /** The id of the user signed up with this email, or null. */
    public String userIdByEmail(String email) {
        synchronized (store) { return store.userIdByEmail(email); }
    }

    /** The user's alerts as the client receives them, newest first. */
    public List<Map<String, Object>> alertsOf(String userId) {
        synchronized (store) { return store.user(userId) == null ? List.of() : store.alertsOf(userId); }
    }

    /** The user's linked push devices (deviceToken, deviceType, deviceDescription). */
    public List<Map<String, Object>> devicesOf(String userId) {
        synchronized (store) { return store.devicesOf(userId); }
    }

    /** Parse installations saved so far. */
    public List<Map<String, Object>> installations() {
        synchronized (store) { return store.installations(); }
    }

    /** What the debug-push route does with action "all": one new notification per alert of the user. */
    public String pushNotifications(String userId) {
        synchronized (store) { return store.debugPush(userId, "all", DEBUG_PUSH_PASSWORD); }
    }

    /** Conversations have no route that makes them: tests seed them here. Returns the new id. */
    public String addConversation(String userId, String name, String imageUrl, List<String> relatedAlertIds) {
        synchronized (store) { return store.addConversation(userId, name, imageUrl, relatedAlertIds); }
    }

    /** Replaces the announcement list (the data file's by default). */
    public void setAnnouncements(List<Map<String, Object>> announcements) {
        synchronized (store) { store.announcements = announcements; }
    }

    public static void main(String[] args) throws Exception {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(stub.baseUrl());
        System.out.println("announcements: " + stub.announcementsUrl() + "  parse: " + stub.parseServerUrl()
                + "  debug-push password: " + DEBUG_PUSH_PASSWORD);
        Thread.currentThread().join();
    }
}
