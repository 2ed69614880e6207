package com.cocos.analytics.queue;

/**
 * The periodic heartbeat.
 */
final class c implements Runnable {
    private final a queue;

    c(a queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        a.access$1900(this.queue);
    }
}
