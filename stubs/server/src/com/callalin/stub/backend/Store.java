// Stand-in for the app's backend, which can't be had here: its in-memory state (users, tokens,
// alerts, notifications, parameters, devices, Parse installations) and what each call does to it.
package com.callalin.stub.backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Times: alerts', notifications' and hooks' {@code created_at} are epoch seconds; an event's
 * {@code timestamp} (and user_info's {@code min_timestamp}) is epoch ms x 10000; the events query's
 * {@code since}/{@code until} are epoch ms x 10 and compare with the nested entity's created_at
 * (whole seconds), bounds included, which is the value the client keeps for an event.
 * Events are derived: each alert (created or cloned) has its user_created_alert event, each
 * notification its notification_received event; deleting an alert removes both kinds.
 * Ids (users, alerts, notifications, conversations) come from one sequence of digit strings.
 * Not thread-safe: the caller serialises access.
 */
@SuppressWarnings("unchecked")
final class Store {
    static final class Failure extends RuntimeException {
        final String code;

        Failure(String code) {
            super(code, null, false, false);
            this.code = code;
        }
    }

    static final class User {
        final String id;
        String email, passwordHash, service, timezone;
        long lastPing, resetRequests;
        final Map<String, Object> parameters = new LinkedHashMap<>();
        final List<Map<String, Object>> conversations = new ArrayList<>();

        User(String id) { this.id = id; }
    }

    static final class Alert {
        final String id, userId, hookId;
        final long created;
        Map<String, Object> params, scheme;

        Alert(String id, String userId, String hookId, Map<String, Object> params, Map<String, Object> scheme, long created) {
            this.id = id; this.userId = userId; this.hookId = hookId; this.params = params; this.scheme = scheme; this.created = created;
        }
    }

    static final class Notification {
        final String id, alertId, message;
        final long created;
        boolean favorited;

        Notification(String id, String alertId, String message, long created) {
            this.id = id; this.alertId = alertId; this.message = message; this.created = created;
        }
    }

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern TOKEN = Pattern.compile("[0-9a-f]{40}");
    private static final long DAY = 24 * 3600 * 1000L;
    private static final DateTimeFormatter PARSE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final Catalogue catalogue;
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> userByLogin = new HashMap<>(); // "email:x", "facebook:t", "device_uuid:t" -> user id
    private final Map<String, String> userByToken = new HashMap<>();
    private final Map<String, Map<String, Object>> devices = new LinkedHashMap<>(); // push token -> record
    private final Map<String, Alert> alerts = new LinkedHashMap<>();
    private final Map<String, Notification> notifications = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> installations = new LinkedHashMap<>();
    List<Map<String, Object>> announcements;

    Store(Catalogue catalogue) {
        this.catalogue = catalogue;
        this.announcements = catalogue.announcements;
    }

    private String newId() { return Long.toString(++nextId); }

    private static long now() { return System.currentTimeMillis(); }

    private static String seconds(long ms) { return Long.toString(ms / 1000); }

    // region Users and tokens

    Map<String, Object> signUp(Map<String, Object> body) {
        String email = checkedEmail(body), password = str(body.get("password"));
        if (password == null || password.isEmpty()) throw new Failure("ERROR_BAD_PASSWORD");
        if (userByLogin.containsKey("email:" + email)) throw new Failure("ERROR_USER_EXISTS");
        User u = newUser("email:" + email, "email");
        u.email = email;
        u.passwordHash = hash(u.id, password);
        return session(u);
    }

    Map<String, Object> signIn(Map<String, Object> body) {
        String email = checkedEmail(body);
        User u = users.get(userByLogin.get("email:" + email));
        if (u == null || !u.passwordHash.equals(hash(u.id, String.valueOf(body.get("password"))))) throw new Failure("AUTHENTICATION_FAILED");
        return session(u);
    }

    /** Facebook tokens can't be checked here: the token is the identity, as the device id is. */
    Map<String, Object> socialConnect(Map<String, Object> body) {
        String service = str(body.get("service")), token = str(body.get("token"));
        if (!"facebook".equals(service) && !"device_uuid".equals(service)) throw new Failure("ERROR_UNKNOWN_SERVICE");
        if (token == null || token.isEmpty()) throw new Failure("AUTHENTICATION_FAILED");
        String login = service + ":" + token;
        User u = users.get(userByLogin.get(login));
        return session(u != null ? u : newUser(login, service));
    }

    Map<String, Object> forgotPassword(Map<String, String> query) {
        User u = users.get(userByLogin.get("email:" + String.valueOf(query.get("email")).trim().toLowerCase()));
        if (u == null) throw new Failure("ERROR_BAD_EMAIL");
        u.resetRequests++;
        return ok();
    }

    User authenticate(String token) {
        if (token == null || token.isEmpty()) throw new Failure("AUTHENTICATION_REQUIRED");
        if (!TOKEN.matcher(token).matches()) throw new Failure("AUTHENTICATION_FAILED_MALFORMED");
        User u = users.get(userByToken.get(token));
        if (u == null) throw new Failure("AUTHENTICATION_FAILED");
        return u;
    }

    Map<String, Object> userInfo(User u) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", u.id);
        info.put("service", u.service);
        if (u.email != null) info.put("email", u.email);
        if (u.timezone != null) info.put("timezone", u.timezone);
        info.put("min_timestamp", events(u, Map.of()).stream().map(e -> (String) e.get("timestamp"))
                .min(Comparator.comparingLong(Long::parseLong)).orElse("0"));
        return info;
    }

    User user(String id) { return users.get(id); }

    String userIdByEmail(String email) { return userByLogin.get("email:" + email.trim().toLowerCase()); }

    private User newUser(String login, String service) {
        User u = new User(newId());
        u.service = service;
        users.put(u.id, u);
        userByLogin.put(login, u.id);
        return u;
    }

    private Map<String, Object> session(User u) {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        userByToken.put(token, u.id);
        return Map.of("status", "OK", "userId", u.id, "authToken", token);
    }

    private static String checkedEmail(Map<String, Object> body) {
        String email = str(body.get("email"));
        if (email == null || !EMAIL.matcher(email.trim()).matches()) throw new Failure("ERROR_BAD_EMAIL");
        return email.trim().toLowerCase();
    }

    private static String hash(String salt, String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // endregion

    // region Devices, timezone, ping, parameters, conversations

    Map<String, Object> linkDevice(User u, Map<String, Object> body) {
        String token = required(body, "deviceToken");
        devices.put(token, Map.of("userId", u.id, "deviceType", String.valueOf(body.get("deviceType")),
                "deviceDescription", String.valueOf(body.get("deviceDescription"))));
        return ok();
    }

    Map<String, Object> unlinkDevice(User u, Map<String, Object> body) {
        String token = required(body, "deviceToken");
        Map<String, Object> device = devices.get(token);
        if (device != null && u.id.equals(device.get("userId"))) devices.remove(token);
        return ok();
    }

    List<Map<String, Object>> devicesOf(String userId) {
        return devices.entrySet().stream().filter(e -> userId.equals(e.getValue().get("userId")))
                .map(e -> { Map<String, Object> d = new LinkedHashMap<>(e.getValue()); d.put("deviceToken", e.getKey()); return d; }).toList();
    }

    Map<String, Object> setTimezone(User u, Map<String, Object> body) {
        String zone = required(body, "timezone");
        if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(zone)) throw new Failure("ERROR_BAD_TIMEZONE");
        u.timezone = zone;
        return ok();
    }

    Map<String, Object> ping(User u, String userId) {
        if (!u.id.equals(userId)) throw new Failure("ERROR_NOT_FOUND");
        u.lastPing = now();
        return Map.of("status", "OK", "last_ping", seconds(u.lastPing));
    }

    List<Map<String, Object>> userParameters(User u) {
        List<Map<String, Object>> out = new ArrayList<>();
        u.parameters.forEach((uid, value) -> out.add(Map.of("field_uid", uid, "value", value)));
        return out;
    }

    Map<String, Object> addUserParameter(User u, Map<String, Object> body) {
        String uid = required(body, "field_uid");
        if (body.get("value") == null) throw new Failure("ERROR_MISSING_PARAMETER");
        u.parameters.put(uid, body.get("value"));
        return ok();
    }

    List<Map<String, Object>> conversations(User u) { return u.conversations; }

    String addConversation(String userId, String name, String imageUrl, List<String> relatedAlerts) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("id", newId());
        c.put("conversation_name", name);
        if (imageUrl != null) c.put("conversation_image_url", imageUrl);
        c.put("related_alerts", new ArrayList<>(relatedAlerts));
        users.get(userId).conversations.add(c);
        return (String) c.get("id");
    }

    // endregion

    // region Catalogue

    List<Map<String, Object>> categories() { return catalogue.categories; }

    List<Map<String, Object>> hooks() { return catalogue.hooksJson(); }

    Map<String, Object> searchForm(String engine, String term) {
        List<Map<String, Object>> results = catalogue.search(engine, term);
        if (results == null) throw new Failure("ERROR_UNKNOWN_ENGINE");
        return Map.of("results", results);
    }

    // endregion

    // region Alerts

    List<Map<String, Object>> alerts(User u) {
        return alerts.values().stream().filter(a -> a.userId.equals(u.id)).sorted(Comparator.comparingLong((Alert a) -> a.created).reversed())
                .map(this::json).toList();
    }

    List<Map<String, Object>> alertsOf(String userId) { return alerts(users.get(userId)); }

    Map<String, Object> createAlert(User u, Map<String, Object> body) {
        Map<String, Object> hook = catalogue.hook(str(body.get("hook_id")));
        if (hook == null) throw new Failure("ERROR_UNKNOWN_HOOK");
        Map<String, Object> params = body.get("alert_params") instanceof Map ? new LinkedHashMap<>((Map<String, Object>) body.get("alert_params")) : new LinkedHashMap<>();
        checkParams(hook, params);
        Alert a = new Alert(newId(), u.id, (String) hook.get("id"), params, scheme(body.get("notification_scheme"), null), now());
        alerts.put(a.id, a);
        return json(a);
    }

    /** The hook of an alert never changes (the client sends the alert id as hook_id from the detail screen). */
    Map<String, Object> updateAlert(User u, String id, Map<String, Object> body) {
        Alert a = owned(u, id);
        if (body.get("alert_params") instanceof Map) {
            Map<String, Object> params = new LinkedHashMap<>((Map<String, Object>) body.get("alert_params"));
            checkParams(catalogue.hook(a.hookId), params);
            a.params = params;
        }
        a.scheme = scheme(body.get("notification_scheme"), a.scheme);
        return json(a);
    }

    Map<String, Object> deleteAlert(User u, String id) {
        Alert a = owned(u, id);
        alerts.remove(a.id);
        notifications.values().removeIf(n -> n.alertId.equals(a.id));
        return ok();
    }

    /** Copies any user's alert to the caller. */
    Map<String, Object> cloneAlert(User u, String id) {
        Alert source = alerts.get(id);
        if (source == null) throw new Failure("ERROR_NOT_FOUND");
        Alert a = new Alert(newId(), u.id, source.hookId, new LinkedHashMap<>(source.params), scheme(null, null), now());
        alerts.put(a.id, a);
        return json(a);
    }

    Map<String, Object> searchAlerts(Map<String, Object> body) {
        Map<String, Object> p = body.get("params") instanceof Map ? (Map<String, Object>) body.get("params") : Map.of();
        String query = str(p.get("query"));
        return Map.of("hits", page(ranked(a -> query == null || title(a).contains(Catalogue.fold(query)), Set.of()), p));
    }

    Map<String, Object> popular(Map<String, Object> body) {
        Map<String, Object> p = body.get("params") instanceof Map ? (Map<String, Object>) body.get("params") : Map.of();
        long from = switch (String.valueOf(p.getOrDefault("period", "all_time"))) {
            case "week" -> now() - 7 * DAY;
            case "month" -> now() - 30 * DAY;
            case "all_time" -> Long.MIN_VALUE;
            default -> throw new Failure("ERROR_BAD_PERIOD");
        };
        return Map.of("hits", page(ranked(a -> a.created >= from, Set.of()), p));
    }

    /** Other users' alerts in the categories the caller uses, minus titles the caller has. */
    List<Map<String, Object>> recommended(User u) {
        Set<String> categories = new HashSet<>(), titles = titlesOf(u);
        alerts.values().stream().filter(a -> a.userId.equals(u.id)).forEach(a -> categories.add(categoryOf(a)));
        return ranked(a -> !a.userId.equals(u.id) && categories.contains(categoryOf(a)), titles);
    }

    /** Alerts of the same hook, then of the same category, minus the alert's title and the caller's titles. */
    List<Map<String, Object>> related(User u, String id) {
        Alert alert = alerts.get(id);
        if (alert == null) throw new Failure("ERROR_NOT_FOUND");
        Set<String> titles = titlesOf(u);
        titles.add(title(alert));
        List<Map<String, Object>> out = new ArrayList<>(ranked(a -> a.hookId.equals(alert.hookId), titles));
        out.addAll(ranked(a -> !a.hookId.equals(alert.hookId) && categoryOf(a).equals(categoryOf(alert)), titles));
        return out;
    }

    /** One alert (the newest) per title, most-followed titles (distinct users) first, then newest. */
    private List<Map<String, Object>> ranked(Predicate<Alert> filter, Set<String> excludedTitles) {
        Map<String, List<Alert>> byTitle = new LinkedHashMap<>();
        alerts.values().stream().filter(filter).filter(a -> !excludedTitles.contains(title(a)))
                .forEach(a -> byTitle.computeIfAbsent(title(a), t -> new ArrayList<>()).add(a));
        record Group(Alert newest, long followers) {}
        return byTitle.values().stream()
                .map(g -> new Group(g.stream().max(Comparator.comparingLong((Alert a) -> a.created)).get(), g.stream().map(a -> a.userId).distinct().count()))
                .sorted(Comparator.comparingLong(Group::followers).thenComparingLong(g -> g.newest.created).reversed())
                .map(g -> json(g.newest)).toList();
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> hits, Map<String, Object> p) {
        if (!(p.get("hitsPerPage") instanceof Number size)) return hits;
        int from = (p.get("page") instanceof Number page ? page.intValue() : 0) * size.intValue();
        return hits.subList(Math.min(from, hits.size()), Math.min(from + size.intValue(), hits.size()));
    }

    private Set<String> titlesOf(User u) {
        Set<String> titles = new HashSet<>();
        alerts.values().stream().filter(a -> a.userId.equals(u.id)).forEach(a -> titles.add(title(a)));
        return titles;
    }

    private String title(Alert a) { return Catalogue.fold(alertText(a).replace("#", "")); }

    private String alertText(Alert a) { return catalogue.render(catalogue.hook(a.hookId), "alert", a.params, 0, false); }

    private String categoryOf(Alert a) { return (String) catalogue.hook(a.hookId).get("category_id"); }

    private Alert owned(User u, String id) {
        Alert a = alerts.get(id);
        if (a == null || !a.userId.equals(u.id)) throw new Failure("ERROR_NOT_FOUND");
        return a;
    }

    private static void checkParams(Map<String, Object> hook, Map<String, Object> params) {
        for (Map<String, Object> e : Catalogue.elements(hook)) {
            Object v = params.get(e.get("name"));
            boolean empty = v == null || "".equals(v) || (v instanceof List<?> l && l.isEmpty()) || (v instanceof Map<?, ?> m && m.isEmpty());
            if (empty && !Boolean.TRUE.equals(e.get("optional"))) throw new Failure("ERROR_MISSING_PARAMETER");
        }
        params.values().removeIf(v -> v == null);
    }

    private static Map<String, Object> scheme(Object given, Map<String, Object> current) {
        Map<String, Object> in = given instanceof Map ? (Map<String, Object>) given : Map.of();
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : List.of("display_alert", "sound")) {
            Object v = in.get(key);
            out.put(key, v instanceof Boolean ? v : current != null ? current.get(key) : Boolean.TRUE);
        }
        return out;
    }

    private Map<String, Object> json(Alert a) {
        Map<String, Object> hook = catalogue.hook(a.hookId);
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", a.id);
        j.put("alert_text", alertText(a));
        j.put("alert_params", a.params);
        j.put("notification_scheme", a.scheme);
        j.put("count_notifications", Long.toString(notifications.values().stream().filter(n -> n.alertId.equals(a.id)).count()));
        j.put("hook_id", a.hookId);
        j.put("category_id", hook.get("category_id"));
        j.put("category_text", hook.get("category_text"));
        j.put("icon", hook.get("icon"));
        j.put("color", hook.get("color"));
        j.put("created_at", seconds(a.created));
        String link = catalogue.render(hook, "alert_link", a.params, 0, true);
        if (link != null) {
            j.put("alert_link", link);
            j.put("alert_link_text", catalogue.render(hook, "alert_link_text", a.params, 0, false));
        }
        return j;
    }

    // endregion

    // region Notifications and events

    /** Makes one notification for each of the user's alerts ("all") or for one of them (its id). */
    String debugPush(String userId, String action, String password) {
        if (!BackendStub.DEBUG_PUSH_PASSWORD.equals(password)) return "ERROR: wrong password";
        User u = users.get(userId);
        if (u == null) return "ERROR: unknown user " + userId;
        List<Alert> targets = alerts.values().stream().filter(a -> a.userId.equals(userId) && ("all".equals(action) || a.id.equals(action))).toList();
        if (targets.isEmpty() && !"all".equals(action)) return "ERROR: unknown action " + action + " (use all or an alert id of the user)";
        List<String> ids = new ArrayList<>();
        for (Alert a : targets) {
            long n = notifications.values().stream().filter(x -> x.alertId.equals(a.id)).count() + 1;
            Notification notification = new Notification(newId(), a.id, catalogue.render(catalogue.hook(a.hookId), "message", a.params, n, false), now());
            notifications.put(notification.id, notification);
            ids.add(notification.id);
        }
        return "OK: " + ids.size() + " notification(s) created for user " + userId + (ids.isEmpty() ? "" : ": " + String.join(",", ids));
    }

    List<Map<String, Object>> notifications(User u, Map<String, String> q) {
        boolean onlyFavorites = "true".equals(q.get("only_favorites"));
        String alertId = q.get("alert_id");
        Long min = number(q.get("min_id")), max = number(q.get("max_id")), limit = number(q.get("limit"));
        List<Notification> found = notifications.values().stream()
                .filter(n -> alerts.get(n.alertId).userId.equals(u.id))
                .filter(n -> !onlyFavorites || n.favorited)
                .filter(n -> alertId == null || n.alertId.equals(alertId))
                .filter(n -> min == null || Long.parseLong(n.id) > min)
                .filter(n -> max == null || Long.parseLong(n.id) < max)
                .sorted(Comparator.comparingLong((Notification n) -> Long.parseLong(n.id)).reversed()).toList();
        return limited(found, limit, min != null).stream().map(this::json).toList();
    }

    Map<String, Object> favorite(User u, String id, boolean favorited) {
        Notification n = notifications.get(id);
        if (n == null || !alerts.get(n.alertId).userId.equals(u.id)) throw new Failure("ERROR_NOT_FOUND");
        n.favorited = favorited;
        return ok();
    }

    /** The user's user_created_alert and notification_received events, newest first. */
    List<Map<String, Object>> events(User u, Map<String, String> q) {
        Long since = number(q.get("since")), until = number(q.get("until")), limit = number(q.get("limit"));
        record Event(long created, Map<String, Object> json) {}
        List<Event> all = new ArrayList<>();
        alerts.values().stream().filter(a -> a.userId.equals(u.id))
                .forEach(a -> all.add(new Event(a.created, event("user_created_alert", a.created, "alert", json(a)))));
        notifications.values().stream().filter(n -> alerts.get(n.alertId).userId.equals(u.id))
                .forEach(n -> all.add(new Event(n.created, event("notification_received", n.created, "notification", json(n)))));
        List<Event> found = all.stream()
                .filter(e -> since == null || e.created / 1000 * 1000 >= since / 10)
                .filter(e -> until == null || e.created / 1000 * 1000 <= until / 10)
                .sorted(Comparator.comparingLong(Event::created).reversed()).toList();
        return limited(found, limit, since != null).stream().map(Event::json).toList();
    }

    /** At most limit items of a newest-first list: the newest, or the oldest ones after a lower bound. */
    private static <T> List<T> limited(List<T> newestFirst, Long limit, boolean fromLowerBound) {
        if (limit == null || limit >= newestFirst.size()) return newestFirst;
        int n = (int) Math.max(0, limit);
        return fromLowerBound ? newestFirst.subList(newestFirst.size() - n, newestFirst.size()) : newestFirst.subList(0, n);
    }

    private static Map<String, Object> event(String type, long created, String key, Map<String, Object> entity) {
        return Map.of("type", type, "timestamp", Long.toString(created * 10000), "data", Map.of(key, entity));
    }

    private Map<String, Object> json(Notification n) {
        Alert a = alerts.get(n.alertId);
        Map<String, Object> hook = catalogue.hook(a.hookId);
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", n.id);
        j.put("message", n.message);
        j.put("favorited", n.favorited ? "1" : "0");
        j.put("alert_id", a.id);
        j.put("alert_text", alertText(a));
        j.put("created_at", seconds(n.created));
        j.put("link", catalogue.notificationLink.replace("{id}", n.id));
        j.put("icon", hook.get("icon"));
        j.put("color", hook.get("color"));
        j.put("category_id", hook.get("category_id"));
        j.put("category_text", hook.get("category_text"));
        return j;
    }

    // endregion

    // region Parse installations (REST: create/merge by installationId, update, fetch, delete)

    /** Returns {status, body} as Parse's REST API would. */
    Object[] installation(String method, String objectId, Map<String, Object> body) {
        String stamp = PARSE_DATE.format(Instant.ofEpochMilli(now()));
        if (objectId == null && "POST".equals(method)) {
            Map<String, Object> existing = installations.values().stream()
                    .filter(i -> i.get("installationId") != null && i.get("installationId").equals(body.get("installationId"))).findFirst().orElse(null);
            if (existing != null) {
                merge(existing, body, stamp);
                return new Object[] {200, Map.of("objectId", existing.get("objectId"), "createdAt", existing.get("createdAt"), "updatedAt", stamp)};
            }
            Map<String, Object> created = new LinkedHashMap<>();
            created.put("objectId", "i" + newId());
            created.put("createdAt", stamp);
            merge(created, body, stamp);
            installations.put((String) created.get("objectId"), created);
            return new Object[] {201, Map.of("objectId", created.get("objectId"), "createdAt", stamp)};
        }
        Map<String, Object> installation = objectId == null ? null : installations.get(objectId);
        if (installation == null) return new Object[] {404, Map.of("code", 101, "error", "object not found for " + method.toLowerCase())};
        switch (method) {
            case "PUT" -> { merge(installation, body, stamp); return new Object[] {200, Map.of("updatedAt", stamp)}; }
            case "DELETE" -> { installations.remove(objectId); return new Object[] {200, Map.of()}; }
            default -> { return new Object[] {200, installation}; }
        }
    }

    List<Map<String, Object>> installations() { return new ArrayList<>(installations.values()); }

    private static void merge(Map<String, Object> target, Map<String, Object> changes, String stamp) {
        changes.forEach((k, v) -> {
            // Only the Delete operator is applied here; any other operator map, such as Increment,
            // Add, AddUnique or Remove, is stored as the raw map. Parse applies those operators to
            // the field instead.
            if (v instanceof Map<?, ?> op && "Delete".equals(op.get("__op"))) target.remove(k);
            else if (!k.equals("objectId") && !k.equals("createdAt")) target.put(k, v);
        });
        target.put("updatedAt", stamp);
    }

    // endregion

    static Map<String, Object> ok() { return Map.of("status", "OK"); }

    private static String str(Object o) { return o instanceof String s ? s : null; }

    private static String required(Map<String, Object> body, String key) {
        String v = str(body.get(key));
        if (v == null || v.isEmpty()) throw new Failure("ERROR_MISSING_PARAMETER");
        return v;
    }

    private static Long number(String s) {
        if (s == null) return null;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            throw new Failure("ERROR_BAD_REQUEST");
        }
    }
}
