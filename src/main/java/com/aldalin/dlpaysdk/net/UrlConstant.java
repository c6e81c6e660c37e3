/*
 * Holds the SDK's server endpoints and the RSA public key that RequestRunnable uses to decrypt
 * replies. It also holds mutable static state shared across the SDK, such as the app id, the
 * current activity, the order number and the callbacks. These statics are plain and
 * unsynchronised, so any component can read or replace them. The MNC_ strings are grouped by
 * carrier under the comments above them.
 */
package com.aldalin.dlpaysdk.net;

import android.app.Activity;

import com.aldalin.dlpaysdk.callback.DLCallBack;
import com.aldalin.dlpaysdk.callback.WXCancelCallback;

public class UrlConstant
{
	/**
	 * Base64 text of the key that RequestRunnable passes to RSAUtil.decryptByPublicKey. It is not
	 * final, so reassigning it changes decryption for later replies.
	 */
	public static String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC0dYM3DXkVg9q+WcNjBPWaUwKoeRMrwdE4p4F6fiztv/Ys6F5AxGCbFW5UfbtbQavMp9Rrg3+8mJ5/Lp8sjf471NFe6EvbCcVwJ63Q6fA4xVyCAE7mQdfAlpCk9WKN7Qa/HqwO/OM6JDyOyycnjnNi3f3K2tK/JbWd/SHYOSMEDQIDAQAB";
	private static final String MOBILE_HOST = "https://trans.paysdk.example/sdk";

	/**
	 * Starts empty until some caller assigns it.
	 */
	public static String app_id = "";
	public static Activity mactivity;
	public static String sdkOrderNo;
	public static DLCallBack callback;
	public static WXCancelCallback wxcallback;

	/**
	 * MOBILE_HOST has no trailing slash, so each path appended to it begins with one;
	 * MOBILE_ORDERPAY is MOBILE_HOST followed by /api/v1.0/cli/order/0.
	 */
	public static final String MOBILE_ORDERPAY = MOBILE_HOST + "/api/v1.0/cli/order/0";
	
	public static final String APP_TYPE = "Android";
	public static final String MOBIEL_WECHAT_CALLBACK = MOBILE_HOST + "/v1.0/payResult_sdk";
	
	//崩溃信息日志接口
	public static final String EXC_URL = "https://notify.paysdk.example/notify/log/exception?";
	//行为日志接口
	public static final String ANALYSIS_URL = "https://notify.paysdk.example/notify/log/behavior?";

	public static final int NET_STATUS_OFFLINE = 0;
	public static final int NET_STATUS_WIFI = 1;
	public static final int NET_STATUS_MOBI = 2;
	public static final String NET_STATUS_XML_KEY = "net_info";
	public static boolean isDebug = false;

	// 日志信息标签。
	public static final String LOG_DEBUG = "LINK_YUN_PAY";

	// 中国移动
	public static final String MNC_CM = "46000";

	public static final String MNC_CM1 = "46002";

	public static final String MNC_CM2 = "46007";

	// 中国联通
	public static final String MNC_CU = "46001";

	public static final String MNC_CU1 = "46006";

	// 中国电信
	public static final String MNC_CT = "46003";

	public static final String MNC_CT1 = "46005";

	public static final String MNC_CT2 = "46011";
	
	/**
	 * Three digits long, unlike the five-digit values beside it.
	 */
	public static final String MNC_CT3 = "204";

	public static final String MNC_CTT = "46020";
}
