/*
 * Receives WeChat payment requests and payment results. It logs each one, passes it to
 * WeChatService and then finishes, so the activity closes as soon as the call is handed over.
 */
package com.syberia.constellation.wxapi;

import android.util.Log;

import com.sylelin.planet.WeChatService;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * 微信支付用到：微信把支付结果发到这里，收到意图的方式与 WXEntryActivity 相同
 */

public class WXPayEntryActivity extends WXEntryActivity {
	private static final String CLASS_NAME="WXPayEntryActivity";

	//微信发送支付请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
		Log.d(CLASS_NAME, "onReq");
		
		//把请求分发到 WeChatService
		WeChatService.handlePaymentReq(req);
		finish();
	}
 
	//支付结果，会回调到该方法
	@Override
	public void onResp(BaseResp resp) {
		Log.d(CLASS_NAME, "onResp");
		
		//把支付结果分发到 WeChatService
		WeChatService.handlePaymentResp(resp);
		finish();			
	}
}
