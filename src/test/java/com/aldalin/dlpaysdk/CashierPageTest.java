/*
 * Drives the cashier screen, DLwebViewActivity, by calling methods of its "dopay" JavaScript
 * interface as the page's script would. It then checks the result() text, the calls list, the
 * loaded URL and whether the screen finishes. Each check starts from a screen opened by
 * openCashier. page runs one interface call on a separate thread, then drains the main looper so
 * that work the call posted has finished before the asserts.
 */
package com.aldalin.dlpaysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.aldalin.dlpaysdk.activity.DLPayManager;
import com.aldalin.dlpaysdk.activity.DLwebViewActivity;
import com.alipay.sdk.app.PayTask;
import com.baidu.wallet.api.BaiduWallet;
import com.switfpass.pay.activity.PayPlugin;
import com.zwxpay.android.h5_library.manager.CheckOderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The cashier page's "dopay" interface, called as the page's JavaScript would. */
@RunWith(RobolectricTestRunner.class)
public class CashierPageTest extends ScreenTestBase {
	/**
	 * Kept so that tests can drive the screen's lifecycle after opening it, e.g. pause, resume or
	 * destroy.
	 */
	private ActivityController<DLwebViewActivity> controller;
	private DLwebViewActivity cashier;

	private void openCashier() throws Exception {
		// Here the pay style and the server answer kind passed to open are both null.
		controller = open(DLwebViewActivity.class, null, null);
		cashier = controller.get();
	}

	/** Calls the interface on a thread of its own, as WebView's JavaBridge thread does. */
	private void page(String method, String... args) throws Exception {
		// The object the activity registered with the WebView under the name dopay.
		Object dopay = shadowOf(webView(cashier)).getJavascriptInterface("dopay");
		ClassParameter<?>[] params = new ClassParameter<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			// Every argument is passed as a String, so the method is found by its name and an
			// all-String parameter list.
			params[i] = ClassParameter.from(String.class, args[i]);
		}
		Throwable[] thrown = new Throwable[1];
		Thread bridge = new Thread(() -> {
			try {
				ReflectionHelpers.callInstanceMethod(dopay, method, params);
			} catch (Throwable t) {
				// A failure on the bridge thread is kept and rethrown below, because JUnit only
				// sees exceptions thrown on the test thread.
				thrown[0] = t;
			}
		});
		bridge.start();
		// join waits for the call to finish, so all of its off-main-thread work is done before the
		// looper is idled.
		bridge.join();
		if (thrown[0] != null) {
			throw new AssertionError(thrown[0]);
		}
		// Runs any tasks the call posted to the main looper, so their effect is visible to the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The URL most recently loaded into the cashier's WebView, including javascript: URLs the
	 * screen runs on its page.
	 */
	private String loaded() {
		return shadowOf(webView(cashier)).getLastLoadedUrl();
	}

	@Test
	public void alipaySuccessClosesAndCancelGoesBackToThePage() throws Exception {
		openCashier();
		page("startPayWay", "alipay", "out_trade_no=1");
		// With no status set on PayTask yet, the alipay call ends with javascript:cancelPay() on
		// the page and nothing in calls; the test waits for the load to happen.
		Waits.until(() -> "javascript:cancelPay()".equals(loaded()));
		assertTrue(calls.isEmpty());

		// Status 9000 then makes the same call close the screen with "0 支付成功".
		PayTask.setResultStatus("9000");
		page("startPayWay", "alipay", "out_trade_no=1");
		assertEquals("0 支付成功", result());
		assertTrue(cashier.isFinishing());
	}

	@Test
	public void walletAnswerReachesTheCallback() throws Exception {
		openCashier();
		// A wallet result of 1 is expected to arrive as the pending text "2 支付处理中".
		BaiduWallet.setPayResult(1);
		page("startPayWay", "bfb", "order_no=1");
		assertEquals("2 支付处理中", result());
	}

	@Test
	public void pagePaymentsLoadTheirUrlAndWeChatIsNeeded() throws Exception {
		openCashier();
		// Channel id 4000000001 is a page payment, so its second argument is loaded as the URL.
		page("startPayWay", "4000000001", "http://qpay.example/p");
		assertEquals("http://qpay.example/p", loaded());
		page("startPayWay", "wechat", "http://wxpay.example/p");
		// Without WeChat installed, the screen reports "-1 未发现有效应用" and closes; after
		// installWeChat, the same call loads the URL instead.
		assertEquals("-1 未发现有效应用", result());
		assertTrue(cashier.isFinishing());

		openCashier();
		installWeChat();
		page("startPayWay", "wechat", "http://wxpay.example/p");
		assertEquals("http://wxpay.example/p", loaded());
		assertTrue(calls.isEmpty());
	}

	@Test
	public void weChatThroughSwiftPassAndThroughItsSdk() throws Exception {
		installWeChat();
		// Each row pairs the plugin's answer with the expected text. A null answer means no result
		// data at all, and it counts as failure.
		String[][] answers = { { "success", "0 支付成功" }, { "fail", "-1 支付失败" }, { "cancel", "1 支付取消" },
				{ null, "-1 支付失败" } };
		for (String[] answer : answers) {
			openCashier();
			// JSON with status, token_id and app_id plus a trailing "1" starts an activity for
			// result whose intent carries token_id.
			page("startPayWay", "wechat", "{\"status\":\"0\",\"token_id\":\"t1\",\"app_id\":\"wx1\"}", "1");
			Intent pay = shadowOf(cashier).getNextStartedActivityForResult().intent;
			assertEquals("t1", pay.getStringExtra("token_id"));
			// The answer returns under PayPlugin.PAY_REQUEST, the request code the screen must
			// match.
			returnTo(cashier, PayPlugin.PAY_REQUEST, answer[0] == null ? null : payResult(answer[0]));
			assertEquals(answer[1], result());
			assertTrue(cashier.isFinishing());
		}

		openCashier();
		// JSON with the seven WeChat pay fields plus an app id goes straight to the WeChat app.
		// prepayid becomes the intent's prepayId, and the app id is kept for getPayAppid.
		page("startPayWay", "wechat", "{\"appid\":\"wx1\",\"partnerid\":\"p\",\"prepayid\":\"pp\",\"package\":"
				+ "\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"S\"}", "wx1", "1");
		Intent toWeChat = shadowOf(cashier).getNextStartedActivity();
		assertEquals("com.tencent.mm", toWeChat.getPackage());
		assertEquals("pp", toWeChat.getStringExtra("prepayId"));
		assertEquals("wx1", DLwebViewActivity.getPayAppid());
		// isPaySuccess is called as the WeChat answer would be: false gives failure, then true
		// gives success and closes the screen.
		DLPayManager.isPaySuccess(false);
		assertEquals("-1 支付失败", result());
		DLPayManager.isPaySuccess(true);
		assertEquals("0 支付成功", result());
		assertTrue(cashier.isFinishing());
	}

	@Test
	public void zwxPageStateIsReportedOnResume() throws Exception {
		installWeChat();
		// Each row maps the order state read on return to the expected text, e.g. NOTPAY to "2
		// 支付处理中" and CLOSED to "1 支付取消".
		String[][] states = { { "SUCCESS", "0 支付成功" }, { "NOTPAY", "2 支付处理中" }, { "CLOSED", "1 支付取消" },
				{ "PAYERROR", "-1 支付失败" } };
		openCashier();
		// A URL carrying prepay_id, with a trailing "0", takes this route. Pressing back here
		// cancels, and this screen is destroyed before the loop opens new ones.
		page("startPayWay", "wechat", "http://zwx.example/pay?prepay_id=wx8&type=wechat", "wx1", "0");
		cashier.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("1 支付取消", result());
		controller.pause().stop().destroy();
		for (String[] state : states) {
			openCashier();
			assertTrue(calls.isEmpty());
			page("startPayWay", "wechat", "http://zwx.example/pay?prepay_id=wx9&type=wechat", "wx1", "0");
			assertEquals("http://zwx.example/pay?prepay_id=wx9&type=wechat",
					shadowOf(cashier).getNextStartedActivity().getDataString());
			// The state is set before pause().resume(), because the result is reported when the
			// screen comes back to the front.
			CheckOderManager.setState(state[0]);
			controller.pause().resume();
			assertEquals(state[1], result());
			assertTrue(cashier.isFinishing());
		}
	}

	@Test
	public void pageCallbacksCancelAndWeixinLinks() throws Exception {
		openCashier();
		assertAlertIsAnswered(cashier);
		// Page callback codes: 0 and 3 report nothing, and 3 shows its message in an alert while
		// the screen stays open. Code 9 gives pending, 4 failure and 2 success, and acfinish
		// cancels.
		page("callback", "0", "");
		page("callback", "3", "余额不足");
		assertTrue(calls.isEmpty());
		assertEquals("余额不足", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(cashier.isFinishing());
		page("callback", "9", "");
		assertEquals("2 支付处理中", result());
		page("callback", "4", "");
		assertEquals("-1 支付失败", result());
		page("callback", "2", "");
		assertEquals("0 支付成功", result());
		page("acfinish");
		assertEquals("1 支付取消", result());

		openCashier();
		WebView view = webView(cashier);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "weixin://wxpay/bizpayurl?pr=1"));
		assertEquals(20, shadowOf(cashier).getNextStartedActivityForResult().requestCode);
		returnTo(cashier, 20, null);
		assertEquals("javascript:payResult()", loaded());
		// onKeyDown returns true, so the screen consumes the back key itself.
		assertTrue(cashier.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("1 支付取消", result());
		assertTrue(cashier.isFinishing());

		openCashier();
		assertUnopenedLinksFail(cashier);
	}
}
