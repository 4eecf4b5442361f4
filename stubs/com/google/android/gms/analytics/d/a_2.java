// Stand-in for the Google Analytics event hit builder (HitBuilders.EventBuilder).
package com.google.android.gms.analytics.d;

import java.util.HashMap;
import java.util.Map;

public class a_2 {
    private final Map<String, String> fields = new HashMap<>();

    public a_2 a(String category) {
        fields.put("category", category);
        return this;
    }

    public a_2 b(String action) {
        fields.put("action", action);
        return this;
    }

    public a_2 c(String label) {
        fields.put("label", label);
        return this;
    }

    /**
     * The hit's fields.
     */
    public Map<String, String> a() {
        return new HashMap<>(fields);
    }
}
