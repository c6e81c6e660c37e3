/* Stand-in for the Baidu Wallet SDK's init callback, which can't be had here. */
package com.baidu.android.pay;

public interface InitCallBack {
	void onComplete(boolean result);
}
