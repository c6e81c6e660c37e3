/* Stand-in for the Baidu Wallet SDK's pay callback, which can't be had here. */
package com.baidu.android.pay;

public interface PayCallBack {
	void onPayResult(int stateCode, String payDesc);

	boolean isHideLoadingDialog();
}
