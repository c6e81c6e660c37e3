/*
 * Stand-in for the Baidu Wallet SDK, which can't be had here. It pays nothing: doPay answers
 * onPayResult(2, ...) (cancelled) unless a test set another code with setPayResult.
 */
package com.baidu.wallet.api;

import android.content.Context;

import com.baidu.android.pay.InitCallBack;
import com.baidu.android.pay.PayCallBack;

import java.util.Map;

public class BaiduWallet {
	private static final BaiduWallet INSTANCE = new BaiduWallet();
	private static volatile int payResult = 2;

	public static BaiduWallet getInstance() {
		return INSTANCE;
	}

	/** For tests: the code that the next doPay calls answer. */
	public static void setPayResult(int code) {
		payResult = code;
	}

	/** No user is signed in to the stand-in. */
	public String getLoginToken() {
		return null;
	}

	public void init(Context context, Map<String, String> params, InitCallBack callBack) {
		callBack.onComplete(true);
	}

	public void doPay(Context context, String orderInfo, PayCallBack callBack) {
		callBack.onPayResult(payResult, "stand-in");
	}
}
