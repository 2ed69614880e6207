/*
 * Checks what starting AppActivity sets up on the Java side: the WeChat API object and its single
 * register broadcast, the location provider choice logged under LocationService, and the analytics
 * agent's context.
 */
package com.syberia.constellation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cocos.analytics.CAAgent;
import com.sylelin.planet.WeChatService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.WeChatApp;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startSetsTheJavaSideGoing() throws Exception {
        // WeChat counts as installed before the activity starts.
        WeChatApp.install();
        Robolectric.buildActivity(AppActivity.class).setup();

        assertNotNull(WeChatService.api);
        // registerApp announces the app to WeChat with the app id.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Exactly one broadcast is sent, the register announcement.
        assertEquals(1, sent.size());
        assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER", sent.get(0).getAction());
        assertEquals("weixin://registerapp?appid=YOUR_WECHAT_APP_ID", sent.get(0).getStringExtra("_mmessage_content"));
        assertTrue(ShadowLog.getLogsForTag("LocationService").stream()
                .anyMatch(item -> item.msg.endsWith("locationProvider is gps")));
        // init stores the activity's getApplicationContext(), which is the Robolectric
        // application.
        assertEquals(RuntimeEnvironment.getApplication(), CAAgent.sharedInstance().getContext());
    }
}
