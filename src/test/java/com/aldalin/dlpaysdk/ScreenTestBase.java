package com.aldalin.dlpaysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.aldalin.dlpaysdk.activity.DLPayManager;
import com.aldalin.dlpaysdk.callback.DLCallBack;
import com.alipay.sdk.app.PayTask;
import com.baidu.wallet.api.BaiduWallet;
import com.zwxpay.android.h5_library.manager.CheckOderManager;

import org.junit.After;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.PayServer;

/** An order running against the stand-in server, and the screen that its answer opens. */
public abstract class ScreenTestBase {
	@Rule
	public final StandInServer stand = new StandInServer();
	/**
	 * A fresh merchant activity is built for each test, because JUnit makes a new instance per
	 * test.
	 */
	protected final Activity merchant = Robolectric.buildActivity(Activity.class).setup().get();
	protected final List<String> calls = new CopyOnWriteArrayList<String>();
	protected final DLCallBack callback = (status, words) -> calls.add(status + " " + words);

	@After
	public void resetStandIns() {
		PayTask.setResultStatus("6001");
		BaiduWallet.setPayResult(2);
		CheckOderManager.setState("NOTPAY");
	}

	/** Orders with the pay style (null: the cashier page) and opens the screen that the SDK starts. */
	protected <T extends Activity> ActivityController<T> open(Class<T> screen, String payStyle, PayServer.Kind kind)
			throws Exception {
		// A null kind keeps whatever kind the server already gives this pay style.
		if (kind != null) {
			stand.server.setChannel(payStyle, kind);
		}
		DLPayManager.getInstance(merchant, StandInServer.APP_ID).startDLPaysdk(StandInServer.APP_KEY, "coins", 100,
				"b", "M-" + System.nanoTime(), null, null, null, null, payStyle, callback);
		// This is an array so that the lambda can store the intent it found.
		Intent[] intent = new Intent[1];
		// Started activities that are not the wanted screen are taken off and skipped.
		Waits.until(() -> (intent[0] = shadowOf(merchant).getNextStartedActivity()) != null
				&& intent[0].getComponent() != null && screen.getName().equals(intent[0].getComponent().getClassName()));
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent[0]).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	protected static WebView webView(Activity screen) {
		// This relies on the screen's web view being the first child of its content view.
		return (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The page's alert() is answered, so that its script goes on. */
	protected static void assertAlertIsAnswered(Activity screen) {
		WebView view = webView(screen);
		boolean[] answered = new boolean[1];
		// The receiver records that the page's alert was confirmed or cancelled.
		JsResult alert = new JsResult(result -> answered[0] = true);
		assertTrue(shadowOf(view).getWebChromeClient().onJsAlert(view, "https://page.example/", "hi", alert));
		assertTrue(answered[0]);
	}

	/** Links that no app on the device opens are reported as failed instead of crashing the screen. */
	protected void assertUnopenedLinksFail(Activity screen) throws Exception {
		// From here on, startActivity throws when no activity resolves the intent, as on a device
		// without those apps.
		shadowOf(screen.getApplication()).checkActivities(true);
		WebView view = webView(screen);
		for (String link : new String[] { "alipays://platformapi/startapp", "mqqapi://forward/url" }) {
			assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
			assertEquals("-1 应用异常", result());
		}
	}

	/** Waits for the merchant's callback and returns it. */
	protected String result() throws InterruptedException {
		Waits.until(() -> !calls.isEmpty());
		// The callback is removed, so the next call returns the next one.
		return calls.remove(0);
	}

	/**
	 * Once installed, WeChat counts as present to package manager checks.
	 */
	protected void installWeChat() {
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		shadowOf(merchant.getPackageManager()).installPackage(weChat);
	}

	/** The screen's onActivityResult, as Android calls it when the opened app or page returns. */
	protected static void returnTo(Activity screen, int requestCode, Intent data) {
		// This goes through reflection because onActivityResult is protected. The result code is
		// always RESULT_OK.
		ReflectionHelpers.callInstanceMethod(screen, "onActivityResult",
				ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, Activity.RESULT_OK),
				ClassParameter.from(Intent.class, data));
	}

	protected static Intent payResult(String result) {
		return new Intent().putExtra("pay_result", result);
	}
}
