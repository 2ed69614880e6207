package com.cocos.analytics.queue;

/**
 * Runs the same check as b once an event is added, so events reach the store soon.
 */
final class e extends b {

    e(a queue) {
        super(queue);
    }
}
