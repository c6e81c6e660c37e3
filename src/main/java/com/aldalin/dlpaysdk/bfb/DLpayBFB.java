/*
 * Starts a Baidu Wallet payment and forwards its state code to a DLPayResulthandler as a
 * StringUtil result string, with what set to BAIFUBAO_WAY. BFBPay first calls getLoginToken as a
 * probe and gives up with a toast if that throws. Otherwise it calls init with an empty parameter
 * map and then doPay. The doPay callback routes the code through handlepayResult.
 */
package com.aldalin.dlpaysdk.bfb;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.baidu.android.pay.InitCallBack;
import com.baidu.android.pay.PayCallBack;
import com.baidu.wallet.api.BaiduWallet;
import com.aldalin.dlpaysdk.callback.DLPayResulthandler;
import com.aldalin.dlpaysdk.encryutil.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class DLpayBFB {
	private DLPayResulthandler handler;
	private Context context;

	public DLpayBFB(Context mcontext, DLPayResulthandler dlhandler) {
		handler = dlhandler;
		this.context = mcontext;
	}

	public void BFBPay(String aliPayInfo) {

		try {
			// Only a thrown exception matters here, and the returned token is discarded.
			BaiduWallet.getInstance().getLoginToken();
		} catch (Exception e) {
			// 钱包不可用时提示并放弃支付
			e.printStackTrace();
			Toast.makeText(context, "暂不支持，请更换其他支付方式",
					Toast.LENGTH_LONG).show();
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		// init's outcome is only logged. doPay is called right after, without waiting for
		// onComplete.
		BaiduWallet.getInstance().init(context, params, new InitCallBack() {

			@Override
			public void onComplete(boolean result) {
				Log.i("chushih", result + "");
			}
		});

		BaiduWallet.getInstance().doPay(context, aliPayInfo, new PayCallBack() {

			@Override
			public void onPayResult(int stateCode, String payDesc) {
				// Codes 0, 1 and 2 pass through unchanged, and every other code is folded into -1.
				switch (stateCode) {
				case 0: // 支付成功
					handlepayResult(0, payDesc);
					break;
				case 1:
					handlepayResult(1, payDesc);
					break;
				case 2:// 支付取消
					handlepayResult(2, payDesc);
					break;
				default:
					handlepayResult(-1, payDesc);
					break;
				}
			}

			@Override
			public boolean isHideLoadingDialog() {
				return true;
			}
		});
	}

	/**
	 * Code 0 sends "0", 1 sends "2" and 2 sends "1"; -1, any other wallet code, sends the failure
	 * "-1".
	 */
	private void handlepayResult(int stateCode, String payDesc) {
		// Maps 0 to success, 1 to in progress and 2 to cancel, the same order as the Alipay
		// statuses 9000, 8000 and 6001. Anything else maps to failure.
		switch (stateCode) {
		case 0: // 支付成功
			handler.sendMessage(handler.obtainMessage(
					DLPayResulthandler.BAIFUBAO_WAY, StringUtil.RESULT_PAY_SUCCESS));
			break;
		case 1:
			handler.sendMessage(handler.obtainMessage(
					DLPayResulthandler.BAIFUBAO_WAY, StringUtil.RESULT_PAY_ING));
			break;
		case 2:// 支付取消
			handler.sendMessage(handler.obtainMessage(
					DLPayResulthandler.BAIFUBAO_WAY, StringUtil.RESULT_PAY_CANCLE));
			break;
		default:// 支付失败
			handler.sendMessage(handler.obtainMessage(
					DLPayResulthandler.BAIFUBAO_WAY, StringUtil.RESULT_PAY_FAIL));
			break;
		}
	}
}
