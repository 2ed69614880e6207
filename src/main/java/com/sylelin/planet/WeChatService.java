/*
 * Bridges the game's JavaScript layer to the WeChat SDK for login, image sharing and payment. init
 * creates and registers the shared IWXAPI handle and keeps the context as a Cocos2dxActivity. The
 * request methods build SDK request objects and send them through that handle. The handle methods
 * receive SDK callbacks, post work to the GL thread and evaluate a JS callback carrying the error
 * code or the login code. The isLogin flag is shared between login and handleResp to tell a login
 * response from a share response.
 */
package com.sylelin.planet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.syberia.constellation.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信服务：用于分享和登陆
 */
public class WeChatService {

    /**
     * Null until init runs, so every method that sends or checks through api needs init first.
     */
    public static IWXAPI api;
    /**
     * Set by login and cleared only after a login code has been handed to JavaScript.
     */
    private static boolean isLogin;
    /**
     * The thumbnail is scaled to 200 by 80 pixels before it is compressed.
     */
    private static final int THUMB_SIZE_HEIGHT = 80;
    private static final int THUMB_SIZE_WIDTH = 200;
    private static String locationProvider = null;
    private static LocationManager locationManager;
    private static Context ctx;
    private static Handler uiHandler;
    private static Cocos2dxActivity act;

    public static void init(Context context){
        ctx = context;
        uiHandler = new Handler();
        // The same app id is given to createWXAPI and registerApp; it must match the id registered
        // for this app.
        final String wxappKey = "YOUR_WECHAT_APP_ID";
        api = WXAPIFactory.createWXAPI(context, wxappKey);
        api.registerApp(wxappKey);
        // The cast throws if the context is not a Cocos2dxActivity; api is already set by then.
        act = (Cocos2dxActivity)context;
    }


    /**
    * 检查是否安装微信
    * @return true:安装，false:未安装
    */
    public static boolean isWXAppInstalled() {
        Log.d("WeChatService", "invoke isWXAppInstalled");
        return api.isWXAppInstalled();
    }

    /**
     *  微信登陆
     */
    public static void login() {
        // The flag is set before sending, so handleResp treats the next ERR_OK login response as
        // the login result.
        isLogin = true;
        Log.d("WeChatService", "invoke login");
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // state is a fixed value, and handleResp does not check it.
        req.state = "123";
        api.sendReq(req);
    }

    /**
     * 分享图片
     * @param scene  1:发送给朋友 2:分享到朋友圈
     */
    public static void share(String scene) {
        // Both images are decoded from bundled resources on each call. The full image goes into
        // the image object and a scaled copy becomes the thumbnail.
        Bitmap srcBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.share);
        Bitmap thumb = BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.thumb);
        WXImageObject imgObj = new WXImageObject(srcBitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE_WIDTH, THUMB_SIZE_HEIGHT, true);
        // The two source bitmaps are recycled only after the image object and the scaled thumbnail
        // have been built from them.
        srcBitmap.recycle();
        thumb.recycle();
        // bmpToByteArray compresses to PNG at quality 100 and, with true, recycles thumbBmp.
        msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is "img" followed by the current millisecond count.
        req.transaction = buildTransaction("img");
        req.message = msg;
        // scene must be non-null. "1" sends to a chat and "2" to the timeline; any other value
        // leaves req.scene at its default.
        if(scene.equals("1")){
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }else if(scene.equals("2")){
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        api.sendReq(req);
    }

    /**
     * 发起支付
     * @param data  json串
     */
    public static void pay(String data) throws JSONException {
        Log.d("WeChatService", "invoke pay " + data);
        // getString throws JSONException for any missing key, so nothing is sent unless all six
        // fields exist. packageValue is always the fixed "Sign=WXPay".
        JSONObject jdata = new JSONObject(data);
        PayReq req = new PayReq();
        req.appId = jdata.getString("appid");
        req.partnerId = jdata.getString("partnerid");
        req.prepayId = jdata.getString("prepayid");
        req.packageValue = "Sign=WXPay";
        req.nonceStr = jdata.getString("noncestr");
        req.timeStamp = jdata.getString("timestamp");
        req.sign = jdata.getString("sign");
        api.sendReq(req);
    }

    // 构造信息
    private static String buildTransaction(final String type) {
        // A null type gives just the millisecond count.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * 微信回调：处理发起支付请求
     */
    public static void handlePaymentReq(BaseReq req){
        // Only logs; no JavaScript is called.
        Log.d("WeChatService", "invoke handlePaymentReq");
    }
    /**
     * 微信回调：处理请求
     */
    public static void handleReq(BaseReq req){
        Log.d("WeChatService", "invoke handleReq");
    }

    /**
     * 微信回调：处理返回
     */
    public static void handleResp(final BaseResp resp) {
        // evalString calls into the JS engine, so the whole response is handled on the GL thread.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Log.d("WeChatService", "invoke handleResp" + resp.errCode);
                // Pay responses are handled first, whatever their errCode, and the code is passed
                // as a quoted string: errCode 0 gives receive_wechat_payment('0').
                if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("cc.planet.payment.receive_wechat_payment('");
                    builder.append(resp.errCode);
                    builder.append("')");
                    Cocos2dxJavascriptJavaBridge.evalString(builder.toString());
                    return;
                }
                switch (resp.errCode) {
                    // Denied and cancelled responses, and any code not listed, make no JS call. A
                    // pending login keeps isLogin set.
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        break;
                    case BaseResp.ErrCode.ERR_OK:
                        // While a login is pending, an ERR_OK SendAuth response is the login
                        // result; any other ERR_OK is a share.
                        if (isLogin && resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                            SendAuth.Resp response = (SendAuth.Resp) resp;
                            // With a null code nothing is sent and isLogin stays true.
                            if (response.code != null) {
                                StringBuilder builder = new StringBuilder();
                                builder.append("cc.planet.login.receive_third_party_login('");
                                // escape the code so it stays inside the JS string literal
                                builder.append(response.code.replace("\\", "\\\\").replace("'", "\\'"));
                                builder.append("')");
                                Cocos2dxJavascriptJavaBridge.evalString(builder.toString());
                                isLogin = false;
                            }
                        } else {
                            // Reached for any other ERR_OK response, including an auth response
                            // that arrives when no login is pending.
                            StringBuilder builder = new StringBuilder();
                            builder.append("cc.planet.share.receive_share('");
                            builder.append(resp.errCode);
                            builder.append("')");
                            Cocos2dxJavascriptJavaBridge.evalString(builder.toString());
                        }
                        break;
                }
            }
        };
        act.runOnGLThread(task);
    }

    /**
     * 微信回调：处理支付回调
     */
    public static void handlePaymentResp(BaseResp resp){
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Log.d("WeChatService", "invoke handlePaymentResp " + resp.errCode);
                StringBuilder builder = new StringBuilder();
                // Unlike the pay branch of handleResp, the code is passed unquoted, as a number:
                // errCode 0 gives receive_wechat_payment(0).
                builder.append("cc.planet.payment.receive_wechat_payment(");
                builder.append(resp.errCode);
                builder.append(")");
                Cocos2dxJavascriptJavaBridge.evalString(builder.toString());
            }
        };
        act.runOnGLThread(task);
    }

    /**
     * 打开浏览器
     */
    public static void openDownload(final String url) {
        // Starting the activity and showing the toast are posted to the UI thread.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Intent intent = new  Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                // resolveActivity returns null when no installed app handles a VIEW intent for
                // this URL; a toast is shown instead. Otherwise a chooser lets the user pick the
                // browser.
                if (intent.resolveActivity(ctx.getPackageManager()) != null) {
                    Log.d("WeChatService", "componentName = " + intent.resolveActivity(ctx.getPackageManager()).getClassName());
                    ctx.startActivity(Intent.createChooser(intent,"请选择浏览器"));
                } else {
                    Toast.makeText(ctx.getApplicationContext(),"请下载浏览器", Toast.LENGTH_SHORT).show();
                }
            }
        };
        act.runOnUiThread(task);
    }
}
