/*
 * Drives EventQueue against an AnalyticsServer at the analytics address from the app's manifest,
 * with Robolectric providing the application and its SQLite store. The tests add events and then
 * call check(), which waits for the scheduled work, runs one check directly and waits for the
 * upload it starts. After that they assert what the server received and what the store still
 * holds.
 */
package com.cocos.analytics.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.event.Event;
import com.syberia.constellation.AppActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {
    private String url;
    private EventQueue queue;

    @Before
    public void start() throws Exception {
        // Building the activity runs CAAgent.init, so the agent holds the application context that
        // opening the store and reading the server address both need.
        Robolectric.buildActivity(AppActivity.class).setup();
        url = RuntimeEnvironment.getApplication().getPackageManager()
                .getApplicationInfo("com.syberia.constellation", PackageManager.GET_META_DATA)
                .metaData.getString("com.cocos.analytics.server");
        queue = new EventQueue();
        // The store is static: each test opens its own in this test's app.
        SQLiteDatabase db = (SQLiteDatabase) store().get(null);
        if (db != null) {
            db.close();
        }
        store().set(null, null);
    }

    private static Field store() throws Exception {
        Field store = RecordStore.class.getDeclaredField("database");
        store.setAccessible(true);
        return store;
    }

    // Waits for the checks that adding events started, then for the upload in flight.
    private void settle() throws Exception {
        // The scheduler has one thread, so an empty task submitted now completes only after the
        // event-added checks queued before it; the periodic tasks first run 30 and 60 seconds
        // after construction.
        Field scheduler = EventQueue.class.getDeclaredField("scheduler");
        scheduler.setAccessible(true);
        ((ExecutorService) scheduler.get(queue)).submit(() -> { }).get();
        // A check may have submitted an upload; waiting on its future means the assertions see the
        // store and the server after that upload is done.
        if (queue.upload != null) {
            queue.upload.get();
        }
    }

    private void check() throws Exception {
        settle();
        // Calling the check here avoids waiting for the 30-second schedule.
        EventQueue.checkAndUploadLog(queue);
        settle();
    }

    // The events that reached the server, as "type:event" for each record.
    private static List<String> received(AnalyticsServer server) throws Exception {
        List<String> records = new ArrayList<>();
        // Upload bodies are flattened in order, so the result does not depend on how the records
        // were split between uploads.
        for (String upload : server.uploads()) {
            JSONArray array = new JSONArray(upload);
            for (int i = 0; i < array.length(); i++) {
                JSONObject record = array.getJSONObject(i);
                records.add(record.getString("type") + ":" + record.getJSONObject("data").getString("event"));
            }
        }
        return records;
    }

    @Test
    public void checkUploadsStoredEvents() throws Exception {
        try (AnalyticsServer server = new AnalyticsServer(url)) {
            queue.addEvent(new Event("login"));
            queue.addEvent(new Event("share"));
            check();
            assertEquals(List.of("userEvent:login", "userEvent:share"), received(server));
            assertEquals(0, RecordStore.count());
        }
    }

    @Test
    public void recordsStayWhileTheServerIsDown() throws Exception {
        // No server is open yet, so the upload cannot get HTTP 200 and both records stay.
        queue.addEvent(new Event("login"));
        queue.addEvent(new Event("share"));
        check();
        assertEquals(2, RecordStore.count());
        try (AnalyticsServer server = new AnalyticsServer(url)) {
            check();
            // The second check finds an empty store and starts no upload, so each record arrives
            // only once.
            check();
            assertEquals(List.of("userEvent:login", "userEvent:share"), received(server));
            assertEquals(0, RecordStore.count());
        }
    }

    @Test
    public void eventsAreKeptWhileTheStoreCannotOpen() throws Exception {
        Field context = CAAgent.class.getDeclaredField("context");
        context.setAccessible(true);
        // A null context makes RecordStore.open fail, so the check logs the error and returns
        // before flushing.
        context.set(CAAgent.sharedInstance(), null);
        queue.addEvent(new Event("login"));
        check();
        assertTrue(ShadowLog.getLogsForTag("CocosAnalytics").stream()
                .anyMatch(item -> item.msg.equals("checkAndUploadLog, database is not open!")));

        // Destroy flushes the kept event once the store opens.
        context.set(CAAgent.sharedInstance(), RuntimeEnvironment.getApplication());
        RecordStore.open();
        // destroy flushes the kept event into the store, which is now open, before shutting the
        // executors down.
        queue.destroy();
        assertEquals(1, RecordStore.count());
    }

    @Test
    public void heartbeatsOnlyWhileEnabled() throws Exception {
        try (AnalyticsServer server = new AnalyticsServer(url)) {
            queue.enableHeartbeat();
            // Called directly instead of waiting for HeartbeatTask; flushEvents stores the
            // heartbeat under type userEvent like every other event.
            EventQueue.sendHeartbeat(queue);
            check();
            queue.disableHeartbeat();
            // With heartbeats disabled this adds nothing, so the server sees one heartbeat.
            EventQueue.sendHeartbeat(queue);
            check();
            assertEquals(List.of("userEvent:heartbeat"), received(server));
        }
    }
}
