// Stand-in for Pixalytics' Event (its analytics platforms can't be reached from here): a name with string
// properties.
package com.pixable.pixalytics.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Event {

    public final String name;
    public final Map<String, String> properties;

    private Event(String name, Map<String, String> properties) {
        this.name = name;
        this.properties = Collections.unmodifiableMap(properties);
    }

    public static class Builder {
        private String name;
        private final Map<String, String> properties = new LinkedHashMap<>();

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder property(String key, String value) {
            properties.put(key, value);
            return this;
        }

        public Event build() {
            return new Event(name, new LinkedHashMap<>(properties));
        }
    }
}
