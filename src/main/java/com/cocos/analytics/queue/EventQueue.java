package com.cocos.analytics.queue;

import android.content.Context;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.event.Event;
import com.cocos.analytics.event.HeartbeatEvent;
import com.cocos.analytics.log.AnalyticsLog;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Two periodic tasks share one scheduler thread, and uploads run on a separate single-thread
 * executor so they do not hold up the scheduled tasks.
 */
public final class EventQueue {
    /**
     * Lock for the pending array events, shared by addEvent and flushEvents.
     */
    private static final Object LOCK = new Object();
    private ScheduledExecutorService scheduler = null;
    ExecutorService uploadExecutor = null;
    Future upload = null;
    private JSONArray events = new JSONArray();
    boolean heartbeatEnabled = false;

    public EventQueue() {
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first run comes 30 seconds after construction, and each later run comes 30 seconds
        // after the previous one finished.
        this.scheduler.scheduleWithFixedDelay(new CheckTask(this), 30L, 30L, TimeUnit.SECONDS);
        this.scheduler.scheduleWithFixedDelay(new HeartbeatTask(this), 60L, 60L, TimeUnit.SECONDS);
        this.uploadExecutor = Executors.newSingleThreadExecutor();
    }

    // Flushes cached events to the database and starts an upload when records are pending.
    static void checkAndUploadLog(EventQueue queue) {
        AnalyticsLog.debug("checkAndUploadLog");
        if (!RecordStore.isOpen()) {
            RecordStore.open();
        }
        // If the second check also fails, cached events stay in the events array until the
        // next run.
        if (!RecordStore.isOpen()) {
            AnalyticsLog.error("checkAndUploadLog, database is not open!");
            return;
        }
        queue.flushEvents();
        // A new task is submitted only when none from here is still running, so at most one is in
        // flight at a time.
        if (RecordStore.count() != 0 && (queue.upload == null || queue.upload.isDone())) {
            queue.upload = queue.uploadExecutor.submit(new UploadTask(queue));
        }
    }

    /**
     * This locks on the instance, not on LOCK, so flushEvents() holds LOCK and then takes this lock
     * for each record.
     */
    private synchronized void addRecordToDataBase(String type, String data) {
        if (!RecordStore.isOpen()) {
            AnalyticsLog.error("addRecordToDataBase, database init failed!");
        } else {
            RecordStore.insert(type, toBytes(data));
        }
    }

    /**
     * Returns null for null input.
     */
    private static byte[] toBytes(String data) {
        if (data != null) {
            try {
                return data.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
        return null;
    }

    // Queues a heartbeat event while heartbeats are enabled.
    static void sendHeartbeat(EventQueue queue) {
        if (queue.heartbeatEnabled) {
            AnalyticsLog.debug("send heartbeat event");
            Context context = CAAgent.sharedInstance().getContext();
            if (context != null) {
                queue.addEvent(new HeartbeatEvent(context));
            }
        }
    }

    final void flushEvents() {
        if (this.events != null) {
            synchronized (LOCK) {
                for (int i = 0; i < this.events.length(); i++) {
                    try {
                        addRecordToDataBase("userEvent", this.events.get(i).toString());
                    } catch (JSONException e) {
                        AnalyticsLog.error(e);
                    }
                }
                // The array is replaced only after every entry was handed over, and an entry that
                // throws JSONException is dropped along with the batch.
                this.events = new JSONArray();
            }
        }
    }

    public final void destroy() {
        AnalyticsLog.debug("destroy...");
        flushEvents();
        this.scheduler.shutdown();
        this.uploadExecutor.shutdown();
    }

    public final void addEvent(Event event) {
        if (this.events != null) {
            synchronized (LOCK) {
                // The event is added under the same lock as the drain in flushEvents(), so it
                // lands either in the batch being written or in the new array.
                this.events.put(event.getData());
                this.scheduler.execute(new EventAddedCheckTask(this));
            }
        }
    }

    public final void disableHeartbeat() {
        this.heartbeatEnabled = false;
    }

    public final void enableHeartbeat() {
        this.heartbeatEnabled = true;
    }
}
