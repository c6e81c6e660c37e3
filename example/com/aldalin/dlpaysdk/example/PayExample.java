package com.aldalin.dlpaysdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.aldalin.dlpaysdk.activity.DLPayManager;
import com.aldalin.dlpaysdk.callback.DLCallBack;
import com.aldalin.dlpaysdk.net.UrlConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import javax.net.ssl.HttpsURLConnection;

import server.PayServer;

/**
 * A merchant's app paying 1.00 through the SDK with pay style alipay, against the stand-in pay
 * server. Run it with: mvn -q test -Dtest=PayExample
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

	/** The merchant's screen: pays when it opens and keeps what its DLCallBack receives. */
	public static class ShopActivity extends Activity {
		/**
		 * Written by the callback and read by the polling loop in pay(); volatile so the loop sees
		 * the write whichever thread makes it.
		 */
		volatile String result;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The amount 100 is the 1.00 of the class comment, so amounts are in hundredths. The
			// order number carries the time so each run sends a new one.
			DLPayManager.getInstance(this, "demo-app").startDLPaysdk("demo-key", "100 coins", 100,
					"a bag of coins", "SHOP-" + System.currentTimeMillis(), "http://shop.example/notify",
					"demo", "coins", "", "alipay", new DLCallBack() {
						@Override
						public void dlPayResult(String status, String words) {
							result = status + " " + words;
						}
					});
		}
	}

	@Test
	public void pay() throws Exception {
		PayServer server = new PayServer();
		server.addMerchant("demo-app", "demo-key");
		// start() returns the port that the proxy setting below points at.
		int port = server.start();
		// the settings: the SDK's https:// URLs go to the stand-in, whose certificate the device
		// trusts, and the server's public key
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(port));
		// All of these must be set before buildActivity, because onCreate starts the payment at
		// once.
		HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
		UrlConstant.PUBLIC_KEY = server.publicKey();
		try {
			ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
			// Both the callback and the behaviour log must arrive, and the log is sent from a
			// thread of its own, so it can come after the callback. The 15 s cap ends a stuck run.
			long end = System.currentTimeMillis() + 15000;
			while ((shop.result == null || server.behaviorLogs().isEmpty()) && System.currentTimeMillis() < end) {
				// Android's part: run the main thread, and open the screen that the SDK starts
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
				Intent next = shadowOf(shop).getNextStartedActivity();
				if (next != null) {
					Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
							.asSubclass(Activity.class), next).setup();
				}
			}
			System.out.println("DLCallBack: " + shop.result);
			System.out.println("behaviour log: " + server.behaviorLogs());
		} finally {
			// The proxy properties are JVM-wide and are cleared so later tests in the same JVM do
			// not use them.
			server.stop();
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}
}
