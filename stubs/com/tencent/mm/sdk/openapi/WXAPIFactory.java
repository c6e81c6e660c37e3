/*
 * Stand-in for the WeChat SDK's factory, which can't be had here. sendReq hands the request to
 * WeChat (package com.tencent.mm) as an Intent that carries its fields; it pays nothing itself.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(final Context context, final String appId) {
		return new IWXAPI() {
			private String registered;

			@Override
			public boolean registerApp(String id) {
				registered = id;
				return true;
			}

			@Override
			public boolean sendReq(PayReq req) {
				Intent intent = new Intent("com.tencent.mm.sdk.PAY").setPackage("com.tencent.mm")
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra("registeredAppId", registered)
						.putExtra("appId", req.appId)
						.putExtra("partnerId", req.partnerId)
						.putExtra("prepayId", req.prepayId)
						.putExtra("packageValue", req.packageValue)
						.putExtra("nonceStr", req.nonceStr)
						.putExtra("timeStamp", req.timeStamp)
						.putExtra("sign", req.sign);
				try {
					context.startActivity(intent);
					return true;
				} catch (RuntimeException e) {
					return false;
				}
			}
		};
	}
}
