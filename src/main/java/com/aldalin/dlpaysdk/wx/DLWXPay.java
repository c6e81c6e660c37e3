/*
 * Builds a WeChat PayReq from the pay server's JSON by copying the seven fields appid, partnerid,
 * prepayid, package, noncestr, timestamp and sign. It then sends the request through the IWXAPI
 * given to the constructor.
 */
package com.aldalin.dlpaysdk.wx;

import android.app.Activity;

import com.aldalin.dlpaysdk.util.AppUtil;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信 SDK 支付：把服务器返回的支付参数交给微信
 */
public class DLWXPay {
	private IWXAPI api;

	public DLWXPay(Activity context, IWXAPI wxapi) {
		api = wxapi;
	}

	public void wxPay(String json) {
		try {
			// getString throws if any key is missing, so a partial answer sends no request and
			// only logs the JSON when UrlConstant.isDebug is set.
			JSONObject data = new JSONObject(json);
			PayReq req = new PayReq();
			req.appId = data.getString("appid");
			req.partnerId = data.getString("partnerid");
			req.prepayId = data.getString("prepayid");
			// The JSON key is package, a Java keyword, so the request field is named packageValue.
			req.packageValue = data.getString("package");
			req.nonceStr = data.getString("noncestr");
			req.timeStamp = data.getString("timestamp");
			req.sign = data.getString("sign");
			api.sendReq(req);
		} catch (JSONException e) {
			AppUtil.LOG_DEBUG("微信支付参数错误：" + json);
		}
	}
}
