/*
 * Runs an Alipay payment on a new background thread and reports the outcome through a
 * DLPayResulthandler. The order string goes to PayTask.pay, PayResult parses the returned string
 * into a status, and the status picks one of four StringUtil result strings. That string is sent
 * with what set to ALIPAY_WAY.
 */
package com.aldalin.dlpaysdk.alipay;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.aldalin.dlpaysdk.callback.DLPayResulthandler;
import com.aldalin.dlpaysdk.dao.PayResult;
import com.aldalin.dlpaysdk.encryutil.StringUtil;

public class DLAlipay {

	private Activity mContext;
	private DLPayResulthandler handler;
	public DLAlipay(Activity context,DLPayResulthandler dlhandler){
		mContext = context;
		handler = dlhandler;
	}
	
	public void aliPay(final String orderInfo){
		Runnable payRunnable = new Runnable() {
			
			@Override
			public void run() {
				PayTask alipay = new PayTask(mContext);
				System.out.println(orderInfo);
				// pay blocks until the payment flow ends, which is why this runs off the calling
				// thread. The handler then delivers the result on its own looper thread.
				String result = alipay.pay(orderInfo, true);
				PayResult payResult = new PayResult(result);
				String resultStatus = payResult.getResultStatus();
				if (TextUtils.equals(resultStatus, "9000")) {
                    // 判断resultStatus 为9000则代表支付成功
					handler.sendMessage(handler.obtainMessage(DLPayResulthandler.ALIPAY_WAY, StringUtil.RESULT_PAY_SUCCESS));
                } else if (TextUtils.equals(resultStatus, "8000")) {
                    // 判断resultStatus 为“8000"则代表支付结果为正在支付
                	handler.sendMessage(handler.obtainMessage(DLPayResulthandler.ALIPAY_WAY, StringUtil.RESULT_PAY_ING));
                }else if (TextUtils.equals(resultStatus, "6001")) {
                    // 判断resultStatus 为6001则代表取消支付
                	handler.sendMessage(handler.obtainMessage(DLPayResulthandler.ALIPAY_WAY, StringUtil.RESULT_PAY_CANCLE));
                }else{
                	// Any status other than 9000, 8000 or 6001, null included, is reported as
                	// failure.
                	handler.sendMessage(handler.obtainMessage(DLPayResulthandler.ALIPAY_WAY, StringUtil.RESULT_PAY_FAIL));
                }
			}
		};
		// 在子线程中调用支付
        Thread payThread = new Thread(payRunnable);
        // aliPay returns at once, and the result arrives later through the handler.
        payThread.start();
	}
}
