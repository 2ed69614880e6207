package com.cocos.analytics.queue;

import com.cocos.analytics.log.AnalyticsLog;

/**
 * The periodic check: flushes cached events to the store and starts an upload.
 */
class CheckTask implements Runnable {
    private final EventQueue queue;

    CheckTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        // An exception would cancel the periodic schedule, so it is logged instead.
        try {
            EventQueue.checkAndUploadLog(this.queue);
        } catch (RuntimeException e) {
            AnalyticsLog.error(e);
        }
    }
}
