package com.aldalin.dlpaysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldalin.dlpaysdk.adapter.DLJsonHelper;
import com.aldalin.dlpaysdk.adapter.DLPayMethodsAdapter;
import com.aldalin.dlpaysdk.alipay.DLAlipay;
import com.aldalin.dlpaysdk.bfb.DLpayBFB;
import com.aldalin.dlpaysdk.callback.DLPayResulthandler;
import com.aldalin.dlpaysdk.dao.ApiPayment;
import com.aldalin.dlpaysdk.dao.DLOrder;
import com.aldalin.dlpaysdk.dao.PayResult;
import com.aldalin.dlpaysdk.encryutil.RSAUtil;
import com.aldalin.dlpaysdk.encryutil.SignatureUtil;
import com.aldalin.dlpaysdk.javabase64.Base64Utils;
import com.aldalin.dlpaysdk.util.ResourceUtil;
import com.alipay.sdk.app.PayTask;
import com.baidu.wallet.api.BaiduWallet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class SdkPartsTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> results = new ArrayList<String>();
	private final DLPayResulthandler handler = new DLPayResulthandler() {
		@Override
		protected void dlPayresult(String status, String paywith) {
			results.add(status + " " + paywith);
		}
	};

	@After
	public void resetStandIns() {
		PayTask.setResultStatus("6001");
		BaiduWallet.setPayResult(2);
	}

	@Test
	public void adapterShowsLabelAndIconOfEachMethod() {
		DLPayMethodsAdapter adapter = new DLPayMethodsAdapter(activity, Arrays.asList("alipay", "bfb", "citicwx", "dk"));
		// Rows follow the list order. Each row pairs the expected label with the drawable name
		// whose id the icon's background must come from.
		String[][] rows = { { "支付宝支付", "zhi" }, { "百度钱包", "baidu" }, { "微信支付", "weixin" }, { "充值卡支付", "card" } };
		for (int i = 0; i < rows.length; i++) {
			android.view.View row = adapter.getView(i, null, new LinearLayout(activity));
			TextView text = row.findViewById(ResourceUtil.getId(activity, "pay_txt"));
			ImageView image = row.findViewById(ResourceUtil.getId(activity, "pay_iv"));
			assertEquals(rows[i][0], text.getText().toString());
			int icon = ResourceUtil.getDrawableId(activity, rows[i][1]);
			assertTrue(icon != 0);
			assertEquals(icon, shadowOf(image.getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void alipayStatusesReachTheHandler() throws Exception {
		// Alipay resultStatus to handler status: 9000 gives 0, 8000 gives 2, 6001 gives 1 and 4000
		// gives -1.
		String[][] cases = { { "9000", "0" }, { "8000", "2" }, { "6001", "1" }, { "4000", "-1" } };
		for (String[] c : cases) {
			results.clear();
			PayTask.setResultStatus(c[0]);
			new DLAlipay(activity, handler).aliPay("out_trade_no=1");
			Waits.until(() -> !results.isEmpty());
			assertEquals(c[1] + " alipay", results.get(0));
		}
	}

	@Test
	public void walletCodesReachTheHandlerAndOthersFail() {
		// Wallet code to handler status: 0 gives 0, 1 gives 2, 2 gives 1 and 7 gives -1.
		int[][] cases = { { 0, 0 }, { 1, 2 }, { 2, 1 }, { 7, -1 } };
		for (int[] c : cases) {
			results.clear();
			BaiduWallet.setPayResult(c[0]);
			new DLpayBFB(activity, handler).BFBPay("order_no=1");
			// The stub doPay answers at once, so one run of the main looper is enough. The exact
			// list shows the handler was called only once.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Arrays.asList(c[1] + " baidu"), results);
		}
	}

	@Test
	public void rsaRoundTripsTextLongerThanOneBlock() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit key makes 128-byte blocks, and PKCS#1 padding leaves at most 117 bytes of
		// text in each. So 300 bytes need 3 blocks, or 3 * 128 = 384 bytes.
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		String publicKey = Base64Utils.encode(pair.getPublic().getEncoded());
		byte[] text = new byte[300];
		Arrays.fill(text, (byte) 'x');

		byte[] sealed = RSAUtil.encryptByPublicKey(text, publicKey);
		assertEquals(3 * 128, sealed.length);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		for (int i = 0; i < 3; i++) {
			byte[] part = cipher.doFinal(sealed, i * 128, 128);
			// The block plaintexts are 117, 117 and 300 - 234 = 66 bytes.
			assertEquals(Math.min(117, 300 - i * 117), part.length);
		}

		// The other direction: 200 bytes are encrypted with the private key as 117 + 83, each
		// filling one 128-byte block, and decryptByPublicKey must join them back.
		cipher.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
		byte[] answer = new byte[256];
		byte[] first = cipher.doFinal(text, 0, 117);
		byte[] second = cipher.doFinal(text, 117, 83);
		System.arraycopy(first, 0, answer, 0, 128);
		System.arraycopy(second, 0, answer, 128, 128);
		assertTrue(Arrays.equals(Arrays.copyOf(text, 200), RSAUtil.decryptByPublicKey(answer, publicKey)));
	}

	@Test
	public void signatureSortsNonEmptyFieldsAndAppendsTheKey() throws Exception {
		DLOrder order = new DLOrder();
		order.setAmount(100);
		order.setSubject("s");
		order.setAppid("app");
		order.setBody("");
		order.setSignature("old");
		// The empty body and the old signature drop out. The rest sort as amount, appid, subject,
		// then key=k is appended, and %032x keeps the MD5's leading zeros.
		byte[] md5 = MessageDigest.getInstance("MD5").digest("amount=100&appid=app&subject=s&key=k".getBytes("utf-8"));
		assertEquals(String.format("%032x", new BigInteger(1, md5)), SignatureUtil.doSign("k", order));
	}

	@Test
	public void payResultReadsStatusAndResultEvenWithBracesInside() {
		PayResult result = new PayResult("resultStatus={9000};memo={ok};result={a={b}};c}");
		assertEquals("9000", result.getResultStatus());
		// The result runs from after 'result={' to the last '}', so the braces inside it and the
		// ';c' are kept.
		assertEquals("a={b}};c", result.getResult());
		assertNull(new PayResult("garbage").getResultStatus());
	}

	@Test
	public void jsonHelperLeavesOutNullsAndReadsOnlyKnownNames() throws Exception {
		DLOrder order = new DLOrder();
		order.setAmount(5);
		order.setSubject("s");
		JSONObject json = DLJsonHelper.toJSON(order);
		assertEquals(5, json.getInt("amount"));
		assertEquals("s", json.getString("subject"));
		// Only the two fields set reach the JSON; unset ones are left out rather than written as
		// null.
		assertFalse(json.has("body"));
		assertEquals(2, json.length());

		ApiPayment payment = DLJsonHelper.toJavaBean(new ApiPayment(),
				"{\"orderNo\":\"42\",\"channelId\":7,\"respCode\":\"1000\",\"extra\":null}");
		assertEquals("42", payment.getOrderNo());
		// A JSON number for a String field comes back as its text, JSON null comes back as null,
		// and text that isn't JSON leaves the bean's fields unset.
		assertEquals("7", payment.getChannelId());
		assertNull(payment.getExtra());
		assertNull(DLJsonHelper.toJavaBean(new ApiPayment(), "not json").getOrderNo());
	}
}
