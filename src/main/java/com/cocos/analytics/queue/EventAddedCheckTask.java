package com.cocos.analytics.queue;

/**
 * Runs the same check as CheckTask once an event is added, so events reach the store soon.
 */
final class EventAddedCheckTask extends CheckTask {

    EventAddedCheckTask(EventQueue queue) {
        super(queue);
    }
}
