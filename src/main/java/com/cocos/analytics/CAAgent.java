package com.cocos.analytics;

import android.content.Context;

import com.cocos.analytics.queue.EventQueue;

/**
 * The analytics agent: keeps the application context and the event queue.
 */
public final class CAAgent {
    private static final CAAgent instance = new CAAgent();
    private Context context;
    private EventQueue queue;

    public static CAAgent sharedInstance() {
        return instance;
    }

    /**
     * Keeps the application context and starts the event queue once.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        if (this.queue == null) {
            this.queue = new EventQueue();
        }
    }

    public Context getContext() {
        return this.context;
    }
}
