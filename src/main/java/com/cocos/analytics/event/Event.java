package com.cocos.analytics.event;

import com.cocos.analytics.log.AnalyticsLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An analytics event: its name and time, kept as the JSON that the queue stores.
 */
public class Event {
    private final JSONObject a = new JSONObject();

    public Event(String name) {
        try {
            this.a.put("event", name);
            this.a.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            AnalyticsLog.a(e);
        }
    }

    public final JSONObject b() {
        return this.a;
    }
}
