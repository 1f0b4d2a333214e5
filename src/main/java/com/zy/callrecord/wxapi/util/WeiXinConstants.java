/*
 * Holds three fixed strings as public constants, shared without instantiation: package value, app
 * ID, partner ID.
 */
package com.zy.callrecord.wxapi.util;

public class WeiXinConstants
{
	public static final String PACKAGE_VALUE = "Sign=WXPay";
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	public static final String PARTNER_ID = "YOUR_WECHAT_PARTNER_ID";
}
