package com.cocos.analytics.queue;

/**
 * The periodic check: flushes cached events to the store and starts an upload.
 */
class b implements Runnable {
    private final a queue;

    b(a queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        // An exception would cancel the periodic schedule, so it is logged instead.
        try {
            a.access$1800(this.queue);
        } catch (RuntimeException e) {
            com.cocos.analytics.c.b.a(e);
        }
    }
}
