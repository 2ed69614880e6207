/*
 * EventQueue schedules this every 60 seconds; each run calls sendHeartbeat, which adds a heartbeat
 * only while heartbeats are enabled.
 */
package com.cocos.analytics.queue;

/**
 * The periodic heartbeat.
 */
final class HeartbeatTask implements Runnable {
    private final EventQueue queue;

    HeartbeatTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        EventQueue.sendHeartbeat(this.queue);
    }
}
