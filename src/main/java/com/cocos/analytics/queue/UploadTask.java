/*
 * Reads all pending records from the store in id order and posts them as one JSON array to the
 * server address found in the manifest meta-data. It deletes them only when the server answers
 * HTTP 200. Each record is sent as an object holding its type and its data, parsed back from the
 * stored UTF-8 bytes. Any exception, from the query to the response, is logged and leaves the
 * records in place, so the next check sends them again.
 */
package com.cocos.analytics.queue;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.log.AnalyticsLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The upload: posts the pending records to the analytics server as JSON, and removes them only
 * when the server accepts them; otherwise they stay for the next run.
 */
final class UploadTask implements Runnable {
    // The queue that started the upload; the records come from the store.
    UploadTask(EventQueue queue) {
    }

    @Override
    public void run() {
        JSONArray records = new JSONArray();
        // Stays -1 for an empty store; otherwise ends as the id of the last row read, which is the
        // highest id because the query sorts by id.
        long last = -1;
        try {
            Cursor cursor = RecordStore.records();
            try {
                while (cursor.moveToNext()) {
                    last = cursor.getLong(0);
                    JSONObject record = new JSONObject();
                    record.put("type", cursor.getString(1));
                    record.put("data", new JSONObject(new String(cursor.getBlob(2), "UTF-8")));
                    records.put(record);
                }
            } finally {
                cursor.close();
            }
            // An empty store returns here, before any connection is opened.
            if (last < 0) {
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(records.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code == HttpURLConnection.HTTP_OK) {
                // Rows added after the query get larger ids, so this removes only what was posted;
                // sent ids 3, 4 and 7 give the condition id <= 7.
                RecordStore.deleteUpTo(last);
                AnalyticsLog.debug("uploaded " + records.length() + " records");
            } else {
                AnalyticsLog.error("upload refused, HTTP " + code);
            }
        } catch (Exception e) {
            AnalyticsLog.error(e);
        }
    }

    // The server's address, from the manifest's meta-data.
    private static String serverUrl() throws PackageManager.NameNotFoundException {
        Context context = CAAgent.sharedInstance().getContext();
        return context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.cocos.analytics.server");
    }
}
