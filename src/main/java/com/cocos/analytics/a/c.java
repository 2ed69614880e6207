package com.cocos.analytics.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An analytics event: its name and time, kept as the JSON that the queue stores.
 */
public class c {
    private final JSONObject a = new JSONObject();

    public c(String name) {
        try {
            this.a.put("event", name);
            this.a.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            com.cocos.analytics.c.b.a(e);
        }
    }

    public final JSONObject b() {
        return this.a;
    }
}
