/*
 * Result codes are strings, with failure as "-1". The tests expect the callback text to be a code,
 * a space, then its message, e.g. "0 支付成功" for success and "2 支付处理中" for pending.
 */
package com.aldalin.dlpaysdk.encryutil;

/**
 * 支付结果码，以及与之对应、交给商户回调的提示语
 */
public class StringUtil {
	public static final String RESULT_PAY_SUCCESS = "0";
	public static final String RESULT_PAY_CANCLE = "1";
	public static final String RESULT_PAY_ING = "2";
	public static final String RESULT_PAY_FAIL = "-1";

	public static final String USER_PAY_SUCCESS = "支付成功";
	public static final String USER_PAY_FAIL = "支付失败";
	public static final String USER_PAY_CANCLE = "支付取消";
	public static final String USER_PAY_ING = "支付处理中";
}
