/*
 * Stand-in for the Alipay SDK's PayTask, which can't be had here. It pays nothing: every pay()
 * answers "cancelled" (6001) unless a test set another status with setResultStatus.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static volatile String resultStatus = "6001";

	public PayTask(Activity activity) {
	}

	/** For tests: the status that the next pay() calls answer. */
	public static void setResultStatus(String status) {
		resultStatus = status;
	}

	public String pay(String orderInfo, boolean showLoading) {
		return "resultStatus={" + resultStatus + "};memo={stand-in};result={}";
	}
}
