package com.aldalin.dlpaysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.aldalin.dlpaysdk.activity.DLPayManager;
import com.aldalin.dlpaysdk.activity.DLwebViewActivity;
import com.aldalin.dlpaysdk.activity.NoViewActivity;
import com.aldalin.dlpaysdk.dao.DLOrder;
import com.aldalin.dlpaysdk.encryutil.SignatureUtil;
import com.aldalin.dlpaysdk.javabase64.Base64Utils;
import com.aldalin.dlpaysdk.util.AppUtil;
import com.alipay.sdk.app.PayTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PayFlowTest extends ScreenTestBase {

	private DLPayManager manager() {
		return DLPayManager.getInstance(merchant, StandInServer.APP_ID);
	}

	/**
	 * Returns the next activity the SDK started, or null if it called back instead.
	 * getNextStartedActivity also removes that start, so consecutive calls see consecutive starts.
	 */
	private Intent started() throws InterruptedException {
		Waits.until(() -> shadowOf(merchant).peekNextStartedActivity() != null || !calls.isEmpty());
		return shadowOf(merchant).getNextStartedActivity();
	}

	@Test
	public void orderWithoutPayStyleOpensTheCashier() throws Exception {
		// Without a pay style the order has no payChannelId, so the server answers with a cashUrl
		// rather than pay data, and the cashier web screen opens.
		manager().startDLPaysdk(StandInServer.APP_KEY, "coins", 100, "100 coins", "M-1",
				"http://merchant.example/notify", "cp", "desc", "ext", callback);
		Intent intent = started();
		assertEquals(DLwebViewActivity.class.getName(), intent.getComponent().getClassName());

		// The server keeps each decrypted order, so the fields the SDK filled in itself can be
		// checked, such as appinfo as 'app name|package'.
		JSONObject order = stand.server.orders().get(0);
		assertEquals(100, order.getInt("amount"));
		assertEquals("M-1", order.getString("mchntOrderNo"));
		assertEquals(DLPayManager.version, order.getString("version"));
		assertEquals(AppUtil.getLocalIpAddress(), order.getString("clientIp"));
		assertEquals(AppUtil.getAppName(merchant) + "|" + merchant.getPackageName(), order.getString("appinfo"));

		String cashUrl = intent.getBundleExtra("bundle").getString("cashUrl");
		assertTrue(cashUrl, cashUrl.startsWith("https://trans.paysdk.example/sdk/page/"));
		DLwebViewActivity cashier = Robolectric.buildActivity(DLwebViewActivity.class, intent).setup().get();
		assertEquals(cashUrl + "/0", shadowOf(webView(cashier)).getLastLoadedUrl());
	}

	@Test
	public void orderWithPayStyleRunsTheChannelToTheCallbackAndTheLog() throws Exception {
		PayTask.setResultStatus("9000");
		manager().startDLPaysdk(StandInServer.APP_KEY, "coins", 100, "100 coins", "M-2",
				"http://merchant.example/notify", "cp", "desc", "ext", "alipay", callback);
		Intent intent = started();
		Bundle data = intent.getBundleExtra("bundle");
		assertEquals("alipay", data.getString("payChannelId"));
		// Amount 100 is written as '%d.%02d' of 100 / 100 = 1 and 100 % 100 = 0, which gives 1.00.
		assertTrue(data.getString("extra").contains("total_fee=1.00"));

		Robolectric.buildActivity(NoViewActivity.class, intent).setup();
		// The callback and the behavior log arrive separately, so the wait needs both.
		Waits.until(() -> !calls.isEmpty() && !stand.server.behaviorLogs().isEmpty());
		assertEquals("0 支付成功", calls.get(0));
		String log = stand.server.behaviorLogs().get(0);
		// Each time value is matched only up to its first digit, 1.
		assertTrue(log, log.contains("appId=app-1&mchntOrderNo=M-2&payInitType=false&payType=alipay_sdk&payStartTime=1"));
		assertTrue(log, log.contains("&payTypeCertainTime=1") && log.contains("&payResultCallbackTime=1"));
		assertTrue(log, log.contains("&payResult=0&"));
	}

	/**
	 * Signs as a merchant would for the WithSign calls. The fields set here must be exactly the
	 * non-empty ones the SDK sends, because the server recomputes the MD5 over every non-empty
	 * field except signature; an empty appInfo therefore drops out.
	 */
	private String merchantSign(String appKey, String ip, String appInfo) throws Exception {
		DLOrder order = new DLOrder();
		order.setAmount(100);
		order.setAppid(StandInServer.APP_ID);
		order.setClientIp(ip);
		order.setMchntOrderNo("M-3");
		order.setSubject("coins");
		order.setPayChannelId("alipay");
		order.setVersion(DLPayManager.version);
		order.setAppinfo(appInfo);
		return SignatureUtil.doSign(appKey, order);
	}

	@Test
	public void ordersSignedByTheMerchantAreAcceptedAndBadSignaturesRefused() throws Exception {
		manager().startDLPaysdkWithSign(merchantSign(StandInServer.APP_KEY, "10.1.1.1", ""), "10.1.1.1", "coins", 100,
				null, "M-3", null, null, null, null, "alipay", callback);
		assertEquals(NoViewActivity.class.getName(), started().getComponent().getClassName());

		manager().startDLPaysdkWithSignForMorePkg(merchantSign(StandInServer.APP_KEY, "10.1.1.1", "Shop|a.b"),
				"10.1.1.1", "coins", 100, null, "M-3", null, null, null, null, "alipay", "Shop|a.b", callback);
		assertEquals(NoViewActivity.class.getName(), started().getComponent().getClassName());
		// The second order carries the caller's appinfo rather than the one the SDK builds.
		assertEquals("Shop|a.b", stand.server.orders().get(1).getString("appinfo"));

		// With a key the server doesn't hold, the MD5 differs, so the server answers 401 and keeps
		// no third order.
		manager().startDLPaysdkWithSign(merchantSign("wrong", "10.1.1.1", ""), "10.1.1.1", "coins", 100,
				null, "M-3", null, null, null, null, "alipay", callback);
		Waits.until(() -> !calls.isEmpty());
		assertEquals("-1 请求失败", calls.get(0));
		assertEquals(2, stand.server.orders().size());
	}

	@Test
	public void unreachableServerAndMissingNetwork() throws Exception {
		// Binding port 0 and then closing the socket gives a port with nothing listening, so the
		// proxied connection fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		manager().startDLPaysdk(StandInServer.APP_KEY, "coins", 100, "b", "M-4", null, null, null, null, callback);
		Waits.until(() -> !calls.isEmpty());
		assertEquals("-1 网络访问错误", calls.get(0));

		calls.clear();
		System.setProperty("https.proxyPort", String.valueOf(stand.port));
		ConnectivityManager connectivity = (ConnectivityManager) merchant.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the SDK shows a dialog and, as asserted below, neither sends the
		// order nor calls back.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		manager().startDLPaysdk(StandInServer.APP_KEY, "coins", 100, "b", "M-4", null, null, null, null, callback);
		// No callback comes to wait on, so the test sleeps before running the main looper to show
		// the dialog.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog noNetwork = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("亲，没有网络哦", shadowOf(noNetwork).getMessage().toString());
		noNetwork.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(noNetwork.isShowing());
		assertTrue(calls.isEmpty());
		assertTrue(stand.server.orders().isEmpty());
	}

	@Test
	public void crashIsReportedThenHandedOn() throws Exception {
		// A recording handler stands in for the process-ending one, and finally puts the old one
		// back for later tests.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<String> handedOn = new CopyOnWriteArrayList<String>();
		// the earlier handler ends the process: the report must have arrived by then
		Thread.setDefaultUncaughtExceptionHandler(
				(thread, e) -> handedOn.add(e.getMessage() + " " + stand.server.exceptionLogs().size()));
		try {
			// The SDK is reached only after the recording handler is set. 'boom 1' shows the crash
			// was passed on to that handler with one exception log already on the server.
			manager();
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			crashing.start();
			crashing.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals(Arrays.asList("boom 1"), handedOn);
		String log = stand.server.exceptionLogs().get(0);
		assertTrue(log, log.contains("&ExceptionInfo=java.lang.IllegalStateException&"));
		// ExceptionStack holds the stack as URL-encoded Base64; both layers are undone here to
		// read its first line.
		String stack = log.replaceFirst("^.*ExceptionStack=([^&]*).*$", "$1");
		assertTrue(new String(Base64Utils.decode(URLDecoder.decode(stack, "utf-8")))
				.startsWith("java.lang.IllegalStateException: boom"));
	}
}
