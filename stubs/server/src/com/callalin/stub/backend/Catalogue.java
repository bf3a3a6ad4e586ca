// Stand-in for the app's backend, which can't be had here: the hooks catalogue (catalogue.json), the
// search engines' lists and the alert/notification texts built from hook templates.
package com.callalin.stub.backend;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
final class Catalogue {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)\\}");
    private static final Pattern OPTIONAL_PART = Pattern.compile("\\[([^\\]]*)\\]");

    final String notificationLink;
    final List<Map<String, Object>> categories = new ArrayList<>();
    final List<Map<String, Object>> announcements;
    private final Map<String, Map<String, Object>> hooks = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> engines;

    private Catalogue(Map<String, Object> data) {
        notificationLink = (String) data.get("notification_link");
        Map<String, String> titles = new LinkedHashMap<>();
        for (Map<String, Object> c : (List<Map<String, Object>>) data.get("categories")) {
            String title = (String) c.get("title");
            titles.put((String) c.get("id"), title);
            // The client's Category reads its title; the other entities call it category_text.
            Map<String, Object> category = new LinkedHashMap<>(c);
            category.put("category_text", title);
            category.put("name", title);
            categories.add(category);
        }
        for (Map<String, Object> h : (List<Map<String, Object>>) data.get("hooks")) {
            h.put("category_text", titles.get(h.get("category_id")));
            hooks.put((String) h.get("id"), h);
        }
        engines = (Map<String, List<Map<String, Object>>>) data.get("engines");
        announcements = (List<Map<String, Object>>) data.get("announcements");
    }

    static Catalogue load() {
        try (Reader in = new InputStreamReader(Catalogue.class.getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8)) {
            return new Catalogue(new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create().fromJson(in, Map.class));
        } catch (Exception e) {
            throw new IllegalStateException("catalogue.json not found on the classpath", e);
        }
    }

    /** Hooks as the client reads them: everything but the server-only templates. */
    List<Map<String, Object>> hooksJson() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> h : hooks.values()) {
            Map<String, Object> copy = new LinkedHashMap<>(h);
            copy.remove("server");
            out.add(copy);
        }
        return out;
    }

    Map<String, Object> hook(String id) {
        return id == null ? null : hooks.get(id);
    }

    static List<Map<String, Object>> elements(Map<String, Object> hook) {
        return (List<Map<String, Object>>) ((Map<String, Object>) hook.get("form_json")).get("elements");
    }

    /** A server-side template of the hook ("alert", "message", "alert_link"...) filled with the alert's params. */
    String render(Map<String, Object> hook, String key, Map<String, Object> params, long n, boolean urlEncode) {
        String template = (String) ((Map<String, Object>) hook.get("server")).get(key);
        if (template == null) return null;
        Map<String, String> values = new LinkedHashMap<>();
        for (Map<String, Object> e : elements(hook)) {
            String v = display(e, params.get(e.get("name")));
            if (v != null && !v.isEmpty()) values.put((String) e.get("name"), urlEncode ? URLEncoder.encode(v, StandardCharsets.UTF_8) : v);
        }
        values.put("n", Long.toString(n));
        StringBuilder kept = new StringBuilder();
        Matcher optional = OPTIONAL_PART.matcher(template);
        while (optional.find()) {
            boolean complete = PLACEHOLDER.matcher(optional.group(1)).results().allMatch(m -> values.containsKey(m.group(1)));
            optional.appendReplacement(kept, Matcher.quoteReplacement(complete ? optional.group(1) : ""));
        }
        optional.appendTail(kept);
        Matcher m = PLACEHOLDER.matcher(kept);
        StringBuilder out = new StringBuilder();
        while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(values.getOrDefault(m.group(1), "")));
        return m.appendTail(out).toString();
    }

    /** The text a form value shows: an item's title, titles joined, or the date/time without seconds. */
    private static String display(Map<String, Object> element, Object value) {
        if (value == null) return null;
        if (value instanceof Map) return text(((Map<String, Object>) value).get(element.get("item_title")));
        if (value instanceof List) {
            List<String> titles = new ArrayList<>();
            for (Object item : (List<Object>) value) titles.add(display(element, item));
            return String.join(", ", titles);
        }
        String s = text(value);
        if ("datetime".equals(element.get("type"))) {
            int keep = switch (String.valueOf(element.get("mode"))) { case "Date" -> 10; case "Time" -> 5; default -> 16; };
            return s.substring(0, Math.min(keep, s.length()));
        }
        return s;
    }

    private static String text(Object v) {
        if (v instanceof Double d && d == Math.rint(d)) return Long.toString(d.longValue());
        return v == null ? null : v.toString();
    }

    /** The items of an engine whose values contain the term (case and accents ignored); all of them for no term. */
    List<Map<String, Object>> search(String engine, String term) {
        List<Map<String, Object>> items = engines.get(engine);
        if (items == null) return null;
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> item : items) {
            if (term == null || item.values().stream().anyMatch(v -> fold(String.valueOf(v)).contains(fold(term)))) out.add(item);
        }
        return out;
    }

    static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }
}
