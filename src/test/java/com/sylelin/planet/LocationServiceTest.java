/*
 * Checks LocationService against Robolectric's LocationManager. A last known fix is sent at once;
 * otherwise GPS updates are requested and each fix is sent until stopLocation. A provider is
 * picked when one is switched on later, and GPS is chosen over network. Sent fixes are read back
 * through WeChatServiceTest.script(), which gives the script lines logged by the JavaScript
 * bridge.
 */
package com.sylelin.planet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.syberia.constellation.AppActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private ShadowLocationManager locations;

    /**
     * Builds a GPS fix stamped with the current time, taking longitude first as the script call
     * does.
     */
    static Location fix(double lon, double lat) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Before
    public void start() {
        locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        // Both providers start enabled, and the activity is built afterwards so
        // LocationService.init sees them.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    @Test
    public void lastKnownFixIsSentLongitudeFirst() {
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(116.4, 39.9));
        LocationService.startLocation();
        assertEquals(Collections.singletonList("require('user_location').receive_location(116.4,39.9)"),
                WeChatServiceTest.script());
        // With a usable last fix, no GPS update request is registered.
        assertTrue(locations.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void withoutFixUpdatesAreSentUntilStopped() {
        LocationService.startLocation();
        List<ShadowLocationManager.RoboLocationRequest> requests =
                locations.getLegacyLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(1, requests.size());
        // Updates are requested every 3000 ms and for moves of at least 1 metre.
        assertEquals(3000, requests.get(0).getIntervalMillis());
        assertEquals(1f, requests.get(0).getMinUpdateDistanceMeters(), 0f);
        locations.simulateLocation(fix(121.5, 31.2));
        // Delivery is queued on the main looper, so idling it lets the fix arrive and be sent.
        ShadowLooper.idleMainLooper();
        LocationService.stopLocation();
        // After stopLocation this fix is not sent, so the script holds only the first one.
        locations.simulateLocation(fix(113.3, 23.1));
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("require('user_location').receive_location(121.5,31.2)"),
                WeChatServiceTest.script());
    }

    @Test
    public void withoutProviderAtStartNothingIsAskedUntilOneIsOn() throws Exception {
        Field provider = LocationService.class.getDeclaredField("locationProvider");
        provider.setAccessible(true);
        // Clears the chosen provider so the next start has to pick one again.
        provider.set(null, null);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocationService.initLocation();
        // With both providers off this start registers nothing; after network is switched on, the
        // second start registers exactly one network request.
        LocationService.startLocation();
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocationService.startLocation();
        assertEquals(1, locations.getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).size());
    }

    @Test
    public void gpsIsChosenOverNetwork() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocationService.initLocation();
        List<String> chosen = Arrays.asList(ShadowLog.getLogsForTag("LocationService").stream()
                .map(item -> item.msg).filter(msg -> msg.startsWith("开始定位")).toArray(String[]::new));
        // The first line comes from the activity setup, when GPS was on; the second comes from
        // initLocation after GPS is switched off, when network is chosen.
        assertEquals(Arrays.asList("开始定位 locationProvider is gps", "开始定位 locationProvider is network"), chosen);
    }
}
