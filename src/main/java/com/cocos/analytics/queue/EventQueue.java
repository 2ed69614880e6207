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
     * Lock for the pending array d, shared by a(event) and d().
     */
    private static final Object e = new Object();
    private ScheduledExecutorService a = null;
    ExecutorService b_2 = null;
    Future c = null;
    private JSONArray d = new JSONArray();
    boolean f_2 = false;

    public EventQueue() {
        this.a = Executors.newSingleThreadScheduledExecutor();
        // The first run comes 30 seconds after construction, and each later run comes 30 seconds
        // after the previous one finished.
        this.a.scheduleWithFixedDelay(new CheckTask(this), 30L, 30L, TimeUnit.SECONDS);
        this.a.scheduleWithFixedDelay(new HeartbeatTask(this), 60L, 60L, TimeUnit.SECONDS);
        this.b_2 = Executors.newSingleThreadExecutor();
    }

    // Flushes cached events to the database and starts an upload when records are pending.
    static void access$1800(EventQueue queue) {
        AnalyticsLog.c("checkAndUploadLog");
        if (!RecordStore.b()) {
            RecordStore.a();
        }
        // If the second check also fails, cached events stay in d until the next run.
        if (!RecordStore.b()) {
            AnalyticsLog.b("checkAndUploadLog, database is not open!");
            return;
        }
        queue.d();
        // A new task is submitted only when none from here is still running, so at most one is in
        // flight at a time.
        if (RecordStore.c() != 0 && (queue.c == null || queue.c.isDone())) {
            queue.c = queue.b_2.submit(new UploadTask(queue));
        }
    }

    /**
     * This locks on the instance, not on e, so d() holds e and then takes this lock for each
     * record.
     */
    private synchronized void a(String str, String data) {
        byte[] cData;
        if (!RecordStore.b()) {
            AnalyticsLog.b("addRecordToDataBase, database init failed!");
        } else {
            cData = a(data);
            RecordStore.a(str, cData);
        }
    }

    /**
     * Returns null for null input.
     */
    private static byte[] a(String data) {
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
    static void access$1900(EventQueue queue) {
        if (queue.f_2) {
            AnalyticsLog.c("send heartbeat event");
            Context context = CAAgent.sharedInstance().getContext();
            if (context != null) {
                queue.a(new HeartbeatEvent(context));
            }
        }
    }

    final void d() {
        if (this.d != null) {
            synchronized (e) {
                for (int i = 0; i < this.d.length(); i++) {
                    try {
                        a("userEvent", this.d.get(i).toString());
                    } catch (JSONException e) {
                        AnalyticsLog.a(e);
                    }
                }
                // The array is replaced only after every entry was handed over, and an entry that
                // throws JSONException is dropped along with the batch.
                this.d = new JSONArray();
            }
        }
    }

    public final void a() {
        AnalyticsLog.c("destroy...");
        d();
        this.a.shutdown();
        this.b_2.shutdown();
    }

    public final void a(Event event) {
        if (this.d != null) {
            synchronized (e) {
                // The event is added under the same lock as the drain in d(), so it lands either
                // in the batch being written or in the new array.
                this.d.put(event.b());
                this.a.execute(new EventAddedCheckTask(this));
            }
        }
    }

    public final void b() {
        this.f_2 = false;
    }

    public final void c() {
        this.f_2 = true;
    }
}
