/*
 * Collects device and app facts, debug logging and a one-time crash handler. It also holds the
 * blocking GET requests that the pay flow uses to send a behaviour log and to poll an order's
 * result. sendData() reads payment state kept statically by DLPayManager and DLwebViewActivity,
 * builds a query string and sends it on a new thread. PayResult blocks its caller. All network
 * work goes through get, which returns null on any error or non-200 status.
 */
package com.aldalin.dlpaysdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.aldalin.dlpaysdk.activity.DLPayManager;
import com.aldalin.dlpaysdk.activity.DLwebViewActivity;
import com.aldalin.dlpaysdk.net.MyUncaughtExceptionHandler;
import com.aldalin.dlpaysdk.net.UrlConstant;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;

public class AppUtil {
	/**
	 * Connect and read timeouts for get, 15000 ms each.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * 崩溃信息交给 MyUncaughtExceptionHandler 上报；每次 getInstance 都会调用，只装一次，免得一次崩溃重复上报
	 */
	public static void catchError(Context context) {
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(context));
		}
	}

	public static void LOG_DEBUG(String msg) {
		if (UrlConstant.isDebug) {
			Log.d(UrlConstant.LOG_DEBUG, msg);
		}
	}

	/**
	 * 本机第一个非回环的 IPv4 地址，没有时为空串
	 */
	public static String getLocalIpAddress() {
		try {
			// Interfaces and addresses are taken in the order the platform lists them, so the
			// first non-loopback IPv4 address wins; IPv6 addresses are skipped.
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			LOG_DEBUG("获取IP失败：" + e);
		}
		return "";
	}

	public static String getAppName(Context context) {
		PackageManager pm = context.getPackageManager();
		return context.getApplicationInfo().loadLabel(pm).toString();
	}

	public static String getPkgName(Context context) {
		return context.getPackageName();
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getBrand() {
		return Build.BRAND;
	}

	public static String getVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * 设备号；没有 READ_PHONE_STATE 权限时为空串
	 */
	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String id = tm.getDeviceId();
			// A null device id also becomes an empty string, so callers never receive null.
			return id == null ? "" : id;
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean isWeixinAvilible(Context context) {
		try {
			// Checks whether the WeChat package is installed: getPackageInfo throws
			// NameNotFoundException when it is not.
			context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * GET 请求，在调用线程上执行，返回服务器的应答，访问失败时为 null
	 */
	private static String get(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Any status other than 200, e.g. 503, gives null just as a network error does, so
			// callers cannot tell the two apart.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line breaks, so a multi-line answer comes back joined on one
				// line.
				sb.append(line);
			}
			reader.close();
			return sb.toString();
		} catch (Exception e) {
			LOG_DEBUG("请求失败：" + url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				// disconnect runs on every path, including the early null return for a non-200
				// status.
				conn.disconnect();
			}
		}
	}

	/**
	 * Sends a GET on the calling thread and discards the answer.
	 */
	public static void sendData(String url) {
		get(url);
	}

	/**
	 * 在后台线程上报本次支付的行为日志
	 */
	public static void sendData() {
		// When getmContext returns null, pkgName and deviceId are sent with empty values instead
		// of failing.
		Context context = DLPayManager.getmContext();
		final StringBuilder sb = new StringBuilder(UrlConstant.ANALYSIS_URL);
		append(sb, "version", DLPayManager.version);
		append(sb, "appId", DLPayManager.getAppID());
		append(sb, "mchntOrderNo", DLPayManager.getMchntOrderNo());
		append(sb, "payInitType", String.valueOf(DLPayManager.isPayInitType()));
		append(sb, "payType", DLPayManager.getPayType());
		append(sb, "payStartTime", DLPayManager.getPayStartTime());
		append(sb, "payTypeCertainTime", DLPayManager.getPayTypeCertainTime());
		append(sb, "payShowTime", DLwebViewActivity.getPayShowTime());
		append(sb, "payResultCallbackTime", DLwebViewActivity.getPayResultCallbackTime());
		append(sb, "payResult", DLPayManager.getPayResult());
		append(sb, "pkgName", context == null ? null : getPkgName(context));
		append(sb, "mobileModel", getModel());
		append(sb, "systemType", getBrand());
		append(sb, "systemVersion", getVersion());
		append(sb, "deviceId", context == null ? null : getIMEI(context));
		// Removes the & that append left after the last pair, e.g. ...deviceId=123& becomes
		// ...deviceId=123.
		sb.setLength(sb.length() - 1);
		// Android forbids network calls on the main thread, so the request runs on a new thread
		// and its answer is ignored.
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendData(sb.toString());
			}
		}).start();
	}

	/**
	 * Appends name=value& with the value URL-encoded as UTF-8, e.g. "a b" becomes a+b. A null
	 * value gives name= with nothing after it.
	 */
	private static void append(StringBuilder sb, String name, String value) {
		try {
			sb.append(name).append('=').append(value == null ? "" : URLEncoder.encode(value, "utf-8")).append('&');
		} catch (Exception e) {
			sb.append(name).append("=&");
		}
	}

	/**
	 * 向服务器查询订单的支付结果（阻塞，须在后台线程调用）：0、1 支付中，2 成功，3 失败，4 取消；访问失败时为 "-1"
	 */
	public static String PayResult(String url, String orderNo) {
		String result = null;
		try {
			// A null order number is sent as an empty orderNo, as in url?orderNo=. The answer is
			// trimmed of surrounding spaces so that it compares exactly against codes such as "2".
			result = get(url + "?orderNo=" + URLEncoder.encode(orderNo == null ? "" : orderNo, "utf-8"));
		} catch (Exception e) {
			LOG_DEBUG("查询支付结果失败：" + e);
		}
		return result == null ? "-1" : result.trim();
	}
}
