/*
 * Turns messages from the payment classes into dlPayresult calls. what picks the channel label and
 * obj carries the status string. A message with a null obj or an unknown what is dropped.
 */
package com.aldalin.dlpaysdk.callback;

import android.os.Handler;
import android.os.Message;

public abstract class DLPayResulthandler extends Handler{
	public static final int ALIPAY_WAY = 0;
	public static final int BAIFUBAO_WAY = 1;

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case ALIPAY_WAY:
			if(msg.obj!=null){
				dlPayresult(msg.obj.toString(), DLCallBack.PAY_WITH_ZHIFUBAO);
			}
			break;
		case BAIFUBAO_WAY:
			if(msg.obj!=null){
				// The literal "baidu" is passed as the label here, not PAY_WITH_BAIFUBAO.
				dlPayresult(msg.obj.toString(), "baidu");
			}
			break;
		default:
			break;
		}

	}

	protected abstract void dlPayresult(String status,String paywith) ;

}
