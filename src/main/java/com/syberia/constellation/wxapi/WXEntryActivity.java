/*
 * Passes WeChat callbacks into the app: the intent that creates or reaches this activity goes to
 * WeChatService.api, which calls onReq or onResp with this activity as handler; each callback
 * forwards its object to WeChatService and then finishes.
 */
package com.syberia.constellation.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sylelin.planet.WeChatService;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信用到
 */

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	private static final String CLASS_NAME="WXEntryActivity";
	
    public void onCreate( Bundle savedInstanceState)   
    {
        super.onCreate(savedInstanceState);
        WeChatService.api.handleIntent(getIntent(), this);
    }
    
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent returning the newest intent rather than the one this reused instance was
		// created with.
		setIntent(intent);
		WeChatService.api.handleIntent(intent, this);
	}
	
	//微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
		Log.d(CLASS_NAME, "onReq");
		
		//把请求分发到 WeChatService
		WeChatService.handleReq(req);
		finish();
	}
 
	//第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	@Override
	public void onResp(BaseResp resp) {
		Log.d(CLASS_NAME, "onResp");
		
		//把响应分发到 WeChatService
		WeChatService.handleResp(resp);
		finish();			
	}
}
