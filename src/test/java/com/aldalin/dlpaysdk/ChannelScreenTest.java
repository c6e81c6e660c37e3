/*
 * Opens the channel screen, NoViewActivity, for each pay style and kind of server answer, and
 * checks the result() text and what the screen starts next. Page channels load the extra from the
 * screen's bundle. Their result then comes from the test server: pageThenServerResult sets it for
 * the order number before returning to the screen. These tests check the server codes 1 pending, 2
 * success, 3 failure and 4 cancel.
 */
package com.aldalin.dlpaysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.aldalin.dlpaysdk.activity.DLwebViewActivity;
import com.aldalin.dlpaysdk.activity.NoViewActivity;
import com.baidu.wallet.api.BaiduWallet;
import com.switfpass.pay.activity.PayPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.PayServer.Kind;

/** The channel screen, opened with the stand-in server's answer for each pay channel. */
@RunWith(RobolectricTestRunner.class)
public class ChannelScreenTest extends ScreenTestBase {

	/**
	 * kind chooses which answer the test server gives for this order.
	 */
	private ActivityController<NoViewActivity> channel(String payStyle, Kind kind) throws Exception {
		return open(NoViewActivity.class, payStyle, kind);
	}

	private static String extra(ActivityController<NoViewActivity> screen, String name) {
		// The screen's values arrive in a Bundle stored under the extra "bundle", e.g. extra,
		// orderNo and appId.
		return screen.getIntent().getBundleExtra("bundle").getString(name);
	}

	/** Loads the page, then returns from it: the server's result for the order reaches the callback. */
	private void pageThenServerResult(String payStyle, Kind kind, int code, String expected) throws Exception {
		ActivityController<NoViewActivity> screen = channel(payStyle, kind);
		// The page URL must equal the bundle's extra, and this is checked before any server result
		// is set.
		assertEquals(extra(screen, "extra"), shadowOf(webView(screen.get())).getLastLoadedUrl());
		// The result is set before returnTo, because returning from the page is what leads to the
		// server's result reaching the callback.
		stand.server.setResult(extra(screen, "orderNo"), code);
		returnTo(screen.get(), 0, null);
		assertEquals(expected, result());
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void walletAndAlipayBySdkAndByPage() throws Exception {
		// Wallet result 0 gives success, while alipay through its SDK with no status set gives
		// cancel.
		BaiduWallet.setPayResult(0);
		channel("bfb", null);
		assertEquals("0 支付成功", result());
		channel("alipay", null);
		assertEquals("1 支付取消", result());
		pageThenServerResult("alipay", Kind.PAGE, 1, "2 支付处理中");
	}

	@Test
	public void weChatChannels() throws Exception {
		installWeChat();
		ActivityController<NoViewActivity> screen = channel("wechat", Kind.WX_SDK);
		Intent toWeChat = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals("com.tencent.mm", toWeChat.getPackage());
		// The WeChat answer's prepay id is "wx" plus the order number, so the intent must carry
		// exactly that.
		assertEquals("wx" + extra(screen, "orderNo"), toWeChat.getStringExtra("prepayId"));
		assertEquals(extra(screen, "appId"), DLwebViewActivity.getPayAppid());

		channel("wechat", Kind.SWIFTPASS);
		// The SwiftPass route starts the plugin from the merchant activity rather than from the
		// channel screen.
		assertEquals(PayPlugin.PAY_REQUEST, shadowOf(merchant).getNextStartedActivityForResult().requestCode);
		// A SwiftPass status of "1" makes the screen report "-1 未发现有效应用" instead of starting the
		// plugin.
		stand.server.setSwiftPassStatus("1");
		channel("wechat", Kind.SWIFTPASS);
		assertEquals("-1 未发现有效应用", result());

		screen = channel("wechat", Kind.ZWX);
		screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("1 支付取消", result());
		// The first ZWX screen is destroyed so that the second one starts on its own.
		screen.pause().stop().destroy();
		screen = channel("wechat", Kind.ZWX);
		assertTrue(shadowOf(screen.get()).getNextStartedActivity().getDataString().contains("prepay_id=wx"));
		// With no order state set in this test, resuming reports pending.
		screen.pause().resume();
		assertEquals("2 支付处理中", result());

		screen = channel("wechat", Kind.WEIXIN);
		// The WEIXIN kind opens an activity for result with code 11, and the server result 2 is
		// read when it returns.
		assertEquals(11, shadowOf(screen.get()).getNextStartedActivityForResult().requestCode);
		stand.server.setResult(extra(screen, "orderNo"), 2);
		returnTo(screen.get(), 11, null);
		assertEquals("0 支付成功", result());

		pageThenServerResult("wechat", Kind.PAGE, 4, "1 支付取消");
	}

	@Test
	public void pagePaymentsAndPluginResults() throws Exception {
		pageThenServerResult("4000000001", null, 3, "-1 支付失败");
		pageThenServerResult("5000000001", null, 2, "0 支付成功");
		// Behaviour logs are sent on background threads, so the test waits for both and accepts
		// them in either order: 4000000001 logs payType=qq and 5000000001 logs payType=bank.
		Waits.until(() -> stand.server.behaviorLogs().size() == 2);
		assertTrue(String.join(" ", stand.server.behaviorLogs()).matches(".*payType=qq.*payType=bank.*|.*payType=bank.*payType=qq.*"));

		installWeChat();
		String[][] answers = { { "success", "0 支付成功" }, { "fail", "-1 支付失败" }, { "cancel", "1 支付取消" },
				{ null, "-1 支付失败" } };
		for (String[] answer : answers) {
			ActivityController<NoViewActivity> screen = channel("wechat", Kind.SWIFTPASS);
			returnTo(screen.get(), PayPlugin.PAY_REQUEST, answer[0] == null ? null : payResult(answer[0]));
			assertEquals(answer[1], result());
			assertTrue(screen.get().isFinishing());
		}
		// A page channel must also answer alerts and fail links it cannot open, as the cashier
		// screen does.
		NoViewActivity page = channel("4000000001", null).get();
		assertAlertIsAnswered(page);
		assertUnopenedLinksFail(page);
	}
}
