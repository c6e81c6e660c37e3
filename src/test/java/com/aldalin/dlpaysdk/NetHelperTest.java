/*
 * Tests HttpsHandler against local servers: getHttpsResponse with sealed orders, and postHttp with
 * form text and files. Each answer is recorded by one of the handler's four callbacks as a word
 * plus msg.obj. The list is a CopyOnWriteArrayList because the callbacks may run off the test
 * thread. Each check waits for the first entry before reading it.
 */
package com.aldalin.dlpaysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Message;

import com.aldalin.dlpaysdk.adapter.DLJsonHelper;
import com.aldalin.dlpaysdk.dao.DLOrder;
import com.aldalin.dlpaysdk.encryutil.RSAUtil;
import com.aldalin.dlpaysdk.encryutil.SignatureUtil;
import com.aldalin.dlpaysdk.javabase64.Base64Utils;
import com.aldalin.dlpaysdk.net.HttpsHandler;
import com.aldalin.dlpaysdk.net.UrlConstant;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NetHelperTest {
	@Rule
	public final StandInServer stand = new StandInServer();
	@Rule
	public final TemporaryFolder temp = new TemporaryFolder();
	/**
	 * A plain activity, used only as the context handed to the handler.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> answers = new CopyOnWriteArrayList<String>();
	/**
	 * Each callback adds a prefix naming itself (success, successes, failure or error), so the
	 * asserts can tell which one ran.
	 */
	private final HttpsHandler handler = new HttpsHandler() {
		@Override
		public void onHttpSuccess(Message msg) {
			answers.add("success " + msg.obj);
		}

		@Override
		public void onHttpSuccesses(Message msg) {
			answers.add("successes " + msg.obj);
		}

		@Override
		public void onHttpFailure(Message msg) {
			answers.add("failure " + msg.obj);
		}

		@Override
		public void onHttpError(Message msg) {
			answers.add("error " + msg.obj);
		}
	};

	private String sealedOrder(String payChannelId, String appKey) throws Exception {
		DLOrder order = new DLOrder();
		order.setAmount(100);
		order.setAppid(StandInServer.APP_ID);
		order.setSubject("coins");
		order.setPayChannelId(payChannelId);
		// The signature is set after all other fields, because doSign covers only the values
		// present when it runs; a wrong appKey gives a signature that does not match.
		order.setSignature(SignatureUtil.doSign(appKey, order));
		// The signed order is serialized with toJSON, encrypted in RSA blocks with
		// UrlConstant.PUBLIC_KEY, then Base64 encoded on one line.
		byte[] json = DLJsonHelper.toJSON(order).toString().getBytes("utf-8");
		return Base64Utils.encode(RSAUtil.encryptByPublicKey(json, UrlConstant.PUBLIC_KEY));
	}

	@Test
	public void responsesAreDispatchedByRespCodeAndTheCookieIsKept() throws Exception {
		// Each row holds the channel id, the key, the expected callback and the respCode. No
		// channel gives success with 200, alipay gives successes with 1000, and a wrong key gives
		// failure with 401.
		String[][] cases = { { null, StandInServer.APP_KEY, "success", "200" },
				{ "alipay", StandInServer.APP_KEY, "successes", "1000" }, { null, "wrong", "failure", "401" } };
		for (String[] c : cases) {
			answers.clear();
			handler.getHttpsResponse(activity, UrlConstant.MOBILE_ORDERPAY, sealedOrder(c[0], c[1]));
			Waits.until(() -> !answers.isEmpty());
			// split with a limit of 2 keeps the JSON whole even when it contains spaces.
			String[] answer = answers.get(0).split(" ", 2);
			assertEquals(c[2], answer[0]);
			assertEquals(c[3], new JSONObject(answer[1]).getString("respCode"));
		}
		// After these calls, getUrls must hold a URL under the page path, and the handler must
		// have kept the DLSESSION cookie.
		assertTrue(HttpsHandler.getUrls().startsWith("https://trans.paysdk.example/sdk/page/"));
		assertTrue(handler.getCookei(), handler.getCookei().startsWith("DLSESSION="));
	}

	@Test
	public void postHttpSendsTheTextAndTheFilesAndReportsAFailedStatus() throws Exception {
		List<String> bodies = new CopyOnWriteArrayList<String>();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records each request body and answers 200 only for /up, and 503 for any other path, with
		// the two-byte body ok.
		http.createContext("/", exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/up") ? 200 : 503, 2);
			exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		http.start();
		try {
			File photo = temp.newFile("id.jpg");
			Files.write(photo.toPath(), "photo bytes".getBytes(StandardCharsets.UTF_8));
			String server = "http://127.0.0.1:" + http.getAddress().getPort();
			// photo is passed in the second of the three file slots, so the body must name file2
			// and contain neither file1 nor file3.
			handler.postHttp(activity, server + "/up", "a=1", null, photo, null);
			Waits.until(() -> !answers.isEmpty());
			assertEquals("success ok", answers.get(0));
			String body = bodies.get(0);
			// The text goes in the requeststr part, URL-encoded, so a=1 arrives as a%3D1.
			assertTrue(body, body.contains("name=\"requeststr\"\r\n") && body.contains("\r\n\r\na%3D1\r\n"));
			assertTrue(body, body.contains("name=\"file2\"; filename=\"id.jpg\"") && body.contains("photo bytes"));
			assertFalse(body, body.contains("file1") || body.contains("file3"));

			answers.clear();
			handler.postHttp(activity, server + "/down", "a=1", null, null, null);
			Waits.until(() -> !answers.isEmpty());
			// A 503 status is reported through onHttpError with the message 系统维护中, 请稍后重试.
			assertEquals("error 系统维护中, 请稍后重试", answers.get(0));
		} finally {
			http.stop(0);
		}
	}
}
