/*
 * Reports the device position to the game's JavaScript layer. init keeps the context as a
 * Cocos2dxActivity and picks an enabled provider. startLocation then runs on the UI thread and
 * either reports the last known fix or registers the shared listener. Every fix ends as a
 * receive_location(longitude, latitude) call evaluated on the GL thread, and stopLocation
 * unregisters the listener. All state is static and is set by init, so init must run before the
 * other methods, which use act and locationManager.
 */
package com.sylelin.planet;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * 定位服务
 */
public class LocationService {

    /**
     * Stays null when init found no enabled provider; startLocation retries the choice while it is
     * null.
     */
    private static String locationProvider = null;
    private static LocationManager locationManager;
    private static Context ctx;
    private static Handler uiHandler;
    private static Cocos2dxActivity act;
    /**
     * One listener instance is passed both to requestLocationUpdates and to removeUpdates; removal
     * matches on this same object.
     */
    private static LocationListener locationListener = new LocationListener(){

        // Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d("LocationService", "onStatusChanged");
        }

        // Provider被enable时触发此函数，比如GPS被打开
        @Override
        public void onProviderEnabled(String provider) {
            Log.d("LocationService", "onProviderEnabled");
        }

        // Provider被disable时触发此函数，比如GPS被关闭
        @Override
        public void onProviderDisabled(String provider) {
            Log.d("LocationService", "onProviderDisabled");
        }

        //当坐标改变时触发此函数，如果Provider传进相同的坐标，它就不会被触发
        @Override
        public void onLocationChanged(Location location) {
            Log.d("LocationService", "更新定位");
            // 此处的位置为格式为 23°30'30.12'' -> xx.xxxxxx
            double Longitude = location.getLongitude();
            // Longitude goes first, as in update_location: a fix at lon 113.26, lat 23.13 gives
            // require('user_location').receive_location(113.26,23.13).
            double Latitude = location.getLatitude();
            StringBuilder builder = new StringBuilder();
            builder.append("require('user_location').receive_location(");
            builder.append(Longitude);
            builder.append(",");
            builder.append(Latitude);
            builder.append(")");
            final String script = builder.toString();
            // The script is evaluated on the GL thread, as in update_location.
            act.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString(script);
                }
            });
        }
    };

    /**
     * The context must be a Cocos2dxActivity or the cast throws ClassCastException; every later
     * thread switch goes through act.
     */
    public static void init(Context context) {
        ctx = context;
        uiHandler = new Handler();
        act = (Cocos2dxActivity)context;
        initLocation();
    }

    public static void initLocation() {
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        //获取所有可用的位置提供器
        List<String> providers = locationManager.getProviders(true);
        // getProviders(true) lists only enabled providers, and GPS is preferred when both GPS and
        // network are enabled.
        if (providers.contains(locationManager.GPS_PROVIDER)) {
            //如果是GPS
            locationProvider = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(locationManager.NETWORK_PROVIDER)) {
            //如果是Network
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else {
            // Returning here leaves locationProvider unchanged, so after a first failed call it
            // stays null.
            return;
        }
        //获取Location
        Location location = locationManager.getLastKnownLocation(locationProvider);
        if (location != null) {
            Log.d("LocationService", "location is " + location.getLatitude() + " ," + location.getLongitude());
        }
        Log.d("LocationService", "开始定位 locationProvider is " + locationProvider);
    }

    public static void startLocation() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // A cached fix is reported at once and no updates are requested. Updates are
                // registered only when there is no cached fix. Without an enabled provider at init,
                // one is chosen now, and nothing is asked while there is none.
                if (locationProvider == null) {
                    initLocation();
                }
                if (locationProvider == null) {
                    return;
                }
                Location location = locationManager.getLastKnownLocation(locationProvider);
                if (location != null) {
                    Log.d("LocationService", "location is " + location.getLatitude() + " ," + location.getLongitude());
                    update_location(location.getLongitude(), location.getLatitude());
                } else {
                    Log.d("LocationService", "开始定位");
                    // Asks for updates at most every 3000 ms and only after a move of at least 1
                    // metre. Because this runs on the UI thread, callbacks come on that thread's
                    // looper.
                    locationManager.requestLocationUpdates(locationProvider, 3000, 1, locationListener);
                }
            }
        };
        // requestLocationUpdates needs a thread with a looper, which the UI thread has.
        act.runOnUiThread(task);
    }

    /**
     * Builds the same script string as the listener, so both paths give JavaScript the same
     * argument order.
     */
    private static void update_location(final double lon, final double lat) {
        act.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                StringBuilder builder = new StringBuilder();
                builder.append("require('user_location').receive_location(");
                builder.append(lon);
                builder.append(",");
                builder.append(lat);
                builder.append(")");
                Cocos2dxJavascriptJavaBridge.evalString(builder.toString());
            }
        });
    }

    /**
     * The removal is posted to the GL thread, while registration happened on the UI thread.
     */
    public static void stopLocation(){
        Log.d("LocationService", "停止定位");
        act.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                locationManager.removeUpdates(locationListener);
            }
        });
    }
}
