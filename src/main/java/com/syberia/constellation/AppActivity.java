/*
 * Starts the Cocos2d-x activity, then hands it to the WeChat, location and analytics services; the
 * analytics agent keeps only the application context.
 */
package com.syberia.constellation;

import android.os.Bundle;

import com.cocos.analytics.CAAgent;
import com.sylelin.planet.LocationService;
import com.sylelin.planet.WeChatService;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * 启动页：把活动交给微信、定位和统计服务
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatService.init(this);
        LocationService.init(this);
        CAAgent.sharedInstance().init(this);
    }
}
