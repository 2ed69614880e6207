/*
 * Writes analytics log lines through Android's Log under one tag: errors with a throwable's stack
 * trace, plain error messages, and debug messages.
 */
package com.cocos.analytics.log;

import android.util.Log;

/**
 * The analytics log.
 */
public final class AnalyticsLog {
    private static final String TAG = "CocosAnalytics";

    public static void error(Throwable t) {
        Log.e(TAG, t.toString(), t);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }
}
