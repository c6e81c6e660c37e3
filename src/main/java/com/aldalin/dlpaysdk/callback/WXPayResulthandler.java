/*
 * Passes every message's obj, as a string, to WXPayresult with the label "weixin". what is
 * ignored, and a null obj throws.
 */
package com.aldalin.dlpaysdk.callback;

import android.os.Handler;
import android.os.Message;

public abstract class WXPayResulthandler extends Handler{
	public static final int ALIPAY_WAY = 0;
	public static final int BAIFUBAO_WAY = 1;

	@Override
	public void handleMessage(Message msg) {
		String url = msg.obj.toString();
		WXPayresult(url, "weixin");
	}

	protected abstract void WXPayresult(String status,String paywith) ;

}
