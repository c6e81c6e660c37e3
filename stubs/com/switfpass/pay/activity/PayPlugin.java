/*
 * Stand-in for the SwiftPass SDK's pay plug-in, which can't be had here. It opens the plug-in's
 * pay screen for a result (request code PAY_REQUEST); the screen's answer, extra "pay_result",
 * comes back in the caller's onActivityResult. Nothing is paid here.
 */
package com.switfpass.pay.activity;

import android.app.Activity;
import android.content.Intent;

import com.switfpass.pay.bean.RequestMsg;

public class PayPlugin {
	public static final int PAY_REQUEST = 0x5f;

	public static void unifiedAppPay(Activity activity, RequestMsg msg) {
		Intent intent = new Intent("com.switfpass.pay.UNIFIED_PAY").setPackage(activity.getPackageName())
				.putExtra("token_id", msg.getTokenId())
				.putExtra("trade_type", msg.getTradeType())
				.putExtra("app_id", msg.getAppId());
		activity.startActivityForResult(intent, PAY_REQUEST);
	}
}
