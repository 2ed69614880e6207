// Stand-in for the WeChat app (sign-in, share and pay), used under Robolectric only: it is not
// rebuilt. It answers the requests that the real OpenSDK sends, with the SDK's own classes.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays WeChat's side on the Robolectric device: answer takes the next started activity aimed at
 * WeChat and replies from the static loginAnswer and paid settings, which carry over between tests
 * until a test changes them. deliver hands each reply to open, which launches the app's entry
 * activity with Robolectric.
 */
public final class WeChatApp {
    public static final String PACKAGE = "com.tencent.mm";
    public static final String ENTRY = ".wxapi.WXEntryActivity";
    public static final String PAY_ENTRY = ".wxapi.WXPayEntryActivity";
    private static int loginAnswer = BaseResp.ErrCode.ERR_OK;
    private static boolean paid = false;

    /** Installs WeChat on the Robolectric device, signed as the SDK checks. */
    public static void install() throws ReflectiveOperationException {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                PACKAGE + ".plugin.wallet.PayEntryActivity");
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** How the user answers the next logins: ERR_OK, ERR_AUTH_DENIED or ERR_USER_CANCEL. */
    public static void answerLogin(int errCode) {
        loginAnswer = errCode;
    }

    /** Only a test's own call makes a payment go through. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /**
     * Takes the request that the SDK sent to WeChat, answers it as WeChat would and returns it;
     * null when nothing was sent to WeChat.
     */
    public static BaseReq answer() {
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (sent == null || !PACKAGE.equals(sent.getComponent().getPackageName())) {
            return null;
        }
        Bundle extras = sent.getExtras();
        switch (extras.getInt("_wxapi_command_type")) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                SendAuth.Req auth = new SendAuth.Req(extras);
                SendAuth.Resp authResp = new SendAuth.Resp();
                authResp.errCode = loginAnswer;
                // Unlike WeChat, which issues the sign-in code from its servers, this code is a
                // random UUID.
                authResp.code = loginAnswer == BaseResp.ErrCode.ERR_OK ? UUID.randomUUID().toString() : null;
                authResp.state = auth.state;
                authResp.transaction = auth.transaction;
                deliver(authResp, ENTRY);
                return auth;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                SendMessageToWX.Req message = new SendMessageToWX.Req();
                message.fromBundle(extras);
                SendMessageToWX.Resp messageResp = new SendMessageToWX.Resp();
                messageResp.errCode = BaseResp.ErrCode.ERR_OK;
                messageResp.transaction = message.transaction;
                deliver(messageResp, ENTRY);
                return message;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                PayReq pay = new PayReq();
                pay.fromBundle(extras);
                PayResp payResp = new PayResp();
                // Unlike real WeChat, where the user's payment decides the result, a payment here
                // is cancelled unless a test has called setPaid(true).
                payResp.errCode = paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
                payResp.prepayId = pay.prepayId;
                deliver(payResp, PAY_ENTRY);
                return pay;
            default:
                return null;
        }
    }

    /** Sends an answer to the app's entry activity, as WeChat does. */
    public static Activity deliver(BaseResp resp, String entry) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return open(bundle, entry);
    }

    /** Sends a request from WeChat to the app's entry activity. */
    public static Activity deliver(BaseReq req, String entry) {
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        return open(bundle, entry);
    }

    private static Activity open(Bundle bundle, String entry) {
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + entry;
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        args.launchMode = 0;
        MMessageActV2.send(app, args);
        Intent intent = shadowOf(app).getNextStartedActivity();
        intent.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        try {
            Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(activity, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
