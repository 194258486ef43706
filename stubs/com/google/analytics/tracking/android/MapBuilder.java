package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the analytics hit builder: builds an event hit from its four fields.
 */
public class MapBuilder {

    private final Map<String, String> hit = new LinkedHashMap<>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        // Plain keys, unlike the library's &ec, &ea, &el.
        builder.hit.put("category", category);
        builder.hit.put("action", action);
        builder.hit.put("label", label);
        if (value != null) {
            builder.hit.put("value", value.toString());
        }
        return builder;
    }

    public Map<String, String> build() {
        return hit;
    }
}
