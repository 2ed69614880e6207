/*
 * Holds the WeChat app id as a shared compile-time constant.
 */
package com.syberia.constellation;

public class Constant {
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";//将该app_id替换为你自己的appId；
}
