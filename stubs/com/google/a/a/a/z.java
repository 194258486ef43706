package com.google.a.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the analytics hit builder (com.google.a.a.a.z): builds an event hit from its four fields.
 */
public class z {

    private final Map<String, String> hit = new LinkedHashMap<>();

    public static z a(String category, String action, String label, Long value) {
        z builder = new z();
        builder.hit.put("category", category);
        builder.hit.put("action", action);
        builder.hit.put("label", label);
        if (value != null) {
            builder.hit.put("value", value.toString());
        }
        return builder;
    }

    public Map<String, String> a() {
        return hit;
    }
}
