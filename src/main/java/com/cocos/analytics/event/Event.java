package com.cocos.analytics.event;

import com.cocos.analytics.log.AnalyticsLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An analytics event: its name and time, kept as the JSON that the queue stores.
 */
public class Event {
    private final JSONObject data = new JSONObject();

    public Event(String name) {
        try {
            this.data.put("event", name);
            this.data.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            AnalyticsLog.error(e);
        }
    }

    public final JSONObject getData() {
        return this.data;
    }
}
