package com.cocos.analytics.a;

import android.content.Context;

import org.json.JSONException;

/**
 * The heartbeat event, sent while the app runs so the server can tell it is alive.
 */
public final class e extends c {

    public e(Context context) {
        super("heartbeat");
        try {
            b().put("package", context.getPackageName());
        } catch (JSONException e) {
            com.cocos.analytics.c.b.a(e);
        }
    }
}
