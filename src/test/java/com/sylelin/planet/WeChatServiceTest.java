/*
 * Checks WeChatService through WeChatApp, which holds what was sent to WeChat and replies to it,
 * and reads the results from the script lines logged by the JavaScript bridge. Before each test
 * the pending-login flag and the login and pay answers are reset, and AppActivity is built so the
 * service is set up. The tests cover the installed check, login codes and their escaping, failed
 * logins, shares to both scenes with image and thumbnail, payment requests and results, requests
 * that come from WeChat, and opening a download link.
 */
package com.sylelin.planet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.syberia.constellation.AppActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.WeChatApp;

@RunWith(RobolectricTestRunner.class)
public class WeChatServiceTest {

    /**
     * Returns the script lines sent from Java, in order, as logged under the bridge's tag;
     * LocationServiceTest uses it too.
     */
    static List<String> script() {
        return ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    @Before
    public void start() throws Exception {
        // WeChatService keeps a pending login across calls; each test starts without one.
        Field isLogin = WeChatService.class.getDeclaredField("isLogin");
        isLogin.setAccessible(true);
        isLogin.setBoolean(null, false);
        // Logins succeed and payments come back unpaid unless a test sets otherwise.
        WeChatApp.answerLogin(BaseResp.ErrCode.ERR_OK);
        WeChatApp.setPaid(false);
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    @Test
    public void installedCheck() throws Exception {
        assertFalse(WeChatService.isWXAppInstalled());
        // Without the app installed, login sends no request.
        WeChatService.login();
        assertNull(WeChatApp.answer());
        WeChatApp.install();
        assertTrue(WeChatService.isWXAppInstalled());
    }

    @Test
    public void loginSendsTheCodeToTheScript() throws Exception {
        WeChatApp.install();
        WeChatService.login();
        // The login request asks for the user-info scope with state 123.
        SendAuth.Req req = (SendAuth.Req) WeChatApp.answer();
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("123", req.state);
        WeChatService.login();
        WeChatApp.answer();
        List<String> lines = script();
        assertEquals(2, lines.size());
        // Each successful login sends one call carrying a 36-character code of hex digits and
        // dashes, and two logins give different codes.
        assertTrue(lines.get(0).matches("cc\\.planet\\.login\\.receive_third_party_login\\('[0-9a-f-]{36}'\\)"));
        assertFalse(lines.get(0).equals(lines.get(1)));

        WeChatService.login();
        SendAuth.Resp quoted = new SendAuth.Resp();
        quoted.code = "a'b\\c";
        // A code delivered through the entry activity is quoted, with its single quote and its
        // backslash each escaped by a backslash.
        WeChatApp.deliver(quoted, WeChatApp.ENTRY);
        assertEquals("cc.planet.login.receive_third_party_login('a\\'b\\\\c')", script().get(2));

        // Denied and cancelled logins send no script line, so the count stays at 3.
        for (int answer : new int[]{BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL}) {
            WeChatApp.answerLogin(answer);
            WeChatService.login();
            WeChatApp.answer();
        }
        assertEquals(3, script().size());
        // a share after an unanswered login is still a share
        WeChatService.share("1");
        WeChatApp.answer();
        assertEquals("cc.planet.share.receive_share('0')", script().get(3));
    }

    @Test
    public void shareSendsTheImageWithAThumb() throws Exception {
        WeChatApp.install();
        // Scene 1 goes to a chat session and scene 2 to the timeline.
        for (String scene : new String[]{"1", "2"}) {
            WeChatService.share(scene);
            SendMessageToWX.Req req = (SendMessageToWX.Req) WeChatApp.answer();
            assertEquals(scene.equals("1") ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline,
                    req.scene);
            byte[] image = ((WXImageObject) req.message.mediaObject).imageData;
            Bitmap picture = BitmapFactory.decodeByteArray(image, 0, image.length);
            // The shared image decodes as 400x300.
            assertEquals(400, picture.getWidth());
            assertEquals(300, picture.getHeight());
            byte[] thumb = req.message.thumbData;
            // The thumbnail is a PNG of 200x80.
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(thumb, 4));
            Bitmap bitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
            assertEquals(200, bitmap.getWidth());
            assertEquals(80, bitmap.getHeight());
        }
        // Each share reports '0' to the script.
        assertEquals(Arrays.asList("cc.planet.share.receive_share('0')", "cc.planet.share.receive_share('0')"), script());
    }

    @Test
    public void payIsUnpaidUnlessSetPaid() throws Exception {
        WeChatApp.install();
        String order = "{\"appid\":\"wx1\",\"partnerid\":\"p2\",\"prepayid\":\"pp3\","
                + "\"noncestr\":\"n4\",\"timestamp\":\"5\",\"sign\":\"s6\"}";
        WeChatService.pay(order);
        PayReq req = (PayReq) WeChatApp.answer();
        // Each order field lands in the matching PayReq field, and the package value is
        // Sign=WXPay.
        assertEquals(Arrays.asList("wx1", "p2", "pp3", "n4", "5", "s6", "Sign=WXPay"),
                Arrays.asList(req.appId, req.partnerId, req.prepayId, req.nonceStr, req.timeStamp, req.sign, req.packageValue));
        WeChatApp.setPaid(true);
        WeChatService.pay(order);
        WeChatApp.answer();
        // The unpaid answer reports -2 and the paid one reports 0.
        assertEquals(Arrays.asList("cc.planet.payment.receive_wechat_payment(-2)",
                "cc.planet.payment.receive_wechat_payment(0)"), script());

        // An order without sign throws JSONException before any request is sent or any script line
        // is written.
        assertThrows(JSONException.class, () -> WeChatService.pay(order.replace("\"sign\"", "\"other\"")));
        assertNull(WeChatApp.answer());
        assertEquals(2, script().size());
    }

    @Test
    public void requestFromWeChatReachesHandleReq() {
        // A request delivered to the entry activity reaches handleReq, which logs it, and the
        // activity then finishes.
        Activity entry = WeChatApp.deliver(new LaunchFromWX.Req(), WeChatApp.ENTRY);
        assertTrue(ShadowLog.getLogsForTag("WeChatService").stream().anyMatch(item -> item.msg.equals("invoke handleReq")));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void openDownloadOffersABrowserOrAToast() {
        Application app = RuntimeEnvironment.getApplication();
        String url = "http://localhost/download";
        // With no activity able to view the link, a toast is shown and nothing is started.
        WeChatService.openDownload(url);
        assertEquals("请下载浏览器", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Main";
        // Once a browser is registered for the VIEW intent, openDownload starts a chooser that
        // wraps that intent with the link.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        WeChatService.openDownload(url);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }
}
