package com.cocos.analytics.event;

import android.content.Context;

import com.cocos.analytics.log.AnalyticsLog;

import org.json.JSONException;

/**
 * The heartbeat event, sent while the app runs so the server can tell it is alive.
 */
public final class HeartbeatEvent extends Event {

    public HeartbeatEvent(Context context) {
        super("heartbeat");
        try {
            getData().put("package", context.getPackageName());
        } catch (JSONException e) {
            AnalyticsLog.error(e);
        }
    }
}
