/*
 * Stand-in for the pay server and the log servers, which can't be had here: a small working
 * server, started in-process on 127.0.0.1 and a free port. The SDK reaches it through the JVM's
 * https.proxyHost and https.proxyPort, which tunnel its own https:// URLs here unchanged (plain
 * http:// comes straight in), its certificate, which the caller trusts through
 * trustingSocketFactory, and its public key, which the caller puts in UrlConstant.PUBLIC_KEY.
 * The certificate, for the SDK's two hosts, is made once per JVM with the JDK's keytool.
 *
 * It makes its own RSA key pair, is told its merchants by its caller, checks each order's
 * signature, keeps the orders it accepts, answers each channel's pay data made from the order,
 * and keeps the log queries it gets. Nothing is ever paid: an order stays unpaid (1) until a
 * test's own call to setResult marks it otherwise.
 */
package server;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class PayServer {
	/** What a channel's pay data is. */
	public enum Kind {
		/** an order string for the Alipay SDK */
		ORDER,
		/** an order string for the Baidu wallet */
		WALLET,
		/** the PayReq JSON for the WeChat SDK (channel 0000000001) */
		WX_SDK,
		/** SwiftPass's token JSON (channel 0000000059) */
		SWIFTPASS,
		/** a weixin:// URL */
		WEIXIN,
		/** a page on this server */
		PAGE,
		/** a zwx page URL holding prepay_id=...&type */
		ZWX
	}

	private static SSLContext serverTls;
	private static SSLContext clientTls;
	private final KeyPair keys;
	private final SecureRandom random = new SecureRandom();
	private final String wxAppId = "wx" + hex(8);
	private final String secret = hex(16);
	private final AtomicInteger sequence = new AtomicInteger();
	private final Map<String, String> merchants = new ConcurrentHashMap<String, String>();
	private final Map<String, Kind> channels = new ConcurrentHashMap<String, Kind>();
	private final Map<String, JSONObject> orders = new ConcurrentHashMap<String, JSONObject>();
	private final Map<String, Integer> results = new ConcurrentHashMap<String, Integer>();
	private final List<JSONObject> accepted = new CopyOnWriteArrayList<JSONObject>();
	private final List<String> behaviorLogs = new CopyOnWriteArrayList<String>();
	private final List<String> exceptionLogs = new CopyOnWriteArrayList<String>();
	private volatile String swiftPassStatus = "0";
	private ServerSocket socket;

	public PayServer() throws Exception {
		makeTls();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		channels.put("alipay", Kind.ORDER);
		channels.put("bfb", Kind.WALLET);
		channels.put("wechat", Kind.WX_SDK);
		channels.put("4000000001", Kind.PAGE);
		channels.put("5000000001", Kind.PAGE);
	}

	/** Starts the server on 127.0.0.1 and a free port, and returns the port. */
	public int start() throws IOException {
		socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					Socket client = socket.accept();
					new Thread(() -> serve(client)).start();
				} catch (IOException closed) {
					return;
				}
			}
		}, "pay-server");
		acceptor.setDaemon(true);
		acceptor.start();
		return socket.getLocalPort();
	}

	public void stop() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** Makes the key and certificate once, and the server's and the trusting client's TLS. */
	private static synchronized void makeTls() throws Exception {
		if (serverTls != null) {
			return;
		}
		char[] password = "payserver".toCharArray();
		Path file = Files.createTempDirectory("payserver").resolve("payserver.p12");
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "payserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
				"-dname", "CN=paysdk.example", "-ext", "SAN=dns:trans.paysdk.example,dns:notify.paysdk.example",
				"-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", new String(password))
				.redirectErrorStream(true).start();
		String said = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool: " + said);
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(file)) {
			store.load(in, password);
		}
		Files.delete(file);
		Files.delete(file.getParent());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, password);
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("payserver", store.getCertificate("payserver"));
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(trusted);
		serverTls = SSLContext.getInstance("TLS");
		serverTls.init(keyManagers.getKeyManagers(), null, null);
		clientTls = SSLContext.getInstance("TLS");
		clientTls.init(null, trustManagers.getTrustManagers(), null);
	}

	/** A socket factory that trusts this server's certificate, for HttpsURLConnection's default. */
	public SSLSocketFactory trustingSocketFactory() {
		return clientTls.getSocketFactory();
	}

	/** One HTTP/1.1 request on the connection, then the connection is closed. */
	private void serve(Socket client) {
		try (Socket connection = client) {
			InputStream in = new BufferedInputStream(connection.getInputStream());
			Exchange exchange = new Exchange();
			exchange.out = connection.getOutputStream();
			String request = readLine(in);
			if (request.startsWith("CONNECT ")) {
				// an https:// URL through the proxy: this server is the tunnel's far end, over TLS
				while (!readLine(in).isEmpty()) {
					// the proxy request's header lines
				}
				exchange.out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				exchange.out.flush();
				SSLSocket secure = (SSLSocket) serverTls.getSocketFactory().createSocket(connection, null,
						connection.getPort(), true);
				secure.setUseClientMode(false);
				in = new BufferedInputStream(secure.getInputStream());
				exchange.out = secure.getOutputStream();
				exchange.scheme = "https://";
				request = readLine(in);
			}
			exchange.uri = URI.create(request.split(" ")[1]);
			int length = 0;
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				String name = line.substring(0, line.indexOf(':')).trim();
				String value = line.substring(line.indexOf(':') + 1).trim();
				if (name.equalsIgnoreCase("Host")) {
					exchange.host = value;
				} else if (name.equalsIgnoreCase("Content-Length")) {
					length = Integer.parseInt(value);
				}
			}
			exchange.body = in.readNBytes(length);
			String path = exchange.uri.getPath();
			if (path.equals("/sdk/api/v1.0/cli/order/0")) {
				order(exchange);
			} else if (path.equals("/sdk/v1.0/payResult_sdk")) {
				payResult(exchange);
			} else if (path.startsWith("/sdk/page/")) {
				page(exchange);
			} else if (path.equals("/notify/log/behavior")) {
				log(exchange, behaviorLogs);
			} else if (path.equals("/notify/log/exception")) {
				log(exchange, exceptionLogs);
			} else {
				send(exchange, 404, "not found", "text/plain");
			}
		} catch (Exception e) {
			// the connection is closed without an answer
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new IOException("connection closed");
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	/** A request, and where its answer goes with the header lines it adds. */
	private static final class Exchange {
		URI uri;
		String scheme = "http://";
		String host;
		byte[] body;
		OutputStream out;
		final StringBuilder headers = new StringBuilder();
	}

	/** The public key, Base64 X.509, for UrlConstant.PUBLIC_KEY. */
	public String publicKey() {
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	public void addMerchant(String appId, String appKey) {
		merchants.put(appId, appKey);
	}

	/** Which kind of pay data the pay channel gets from now on. */
	public void setChannel(String payChannelId, Kind kind) {
		channels.put(payChannelId, kind);
	}

	/** The status of the SwiftPass answers from now on; "0" is ready to pay. */
	public void setSwiftPassStatus(String status) {
		swiftPassStatus = status;
	}

	/** Marks an order's result: 0 or 1 paying, 2 paid, 3 failed, 4 cancelled. */
	public void setResult(String orderNo, int code) {
		results.put(orderNo, code);
	}

	/** The orders accepted, as the SDK sent them, in order of arrival. */
	public List<JSONObject> orders() {
		return Collections.unmodifiableList(accepted);
	}

	public List<String> behaviorLogs() {
		return Collections.unmodifiableList(behaviorLogs);
	}

	public List<String> exceptionLogs() {
		return Collections.unmodifiableList(exceptionLogs);
	}

	private void order(Exchange exchange) throws IOException {
		JSONObject answer = new JSONObject();
		try {
			String body = new String(exchange.body, StandardCharsets.UTF_8).trim();
			if (body.contains("%")) {
				body = URLDecoder.decode(body, "utf-8");
			}
			JSONObject order;
			try {
				byte[] sealed = Base64.getMimeDecoder().decode(body);
				order = new JSONObject(new String(rsa(Cipher.DECRYPT_MODE, keys.getPrivate(), sealed, 128), "utf-8"));
			} catch (Exception e) {
				reply(exchange, answer.put("respCode", "400").put("respMsg", "报文无法解密"));
				return;
			}
			String appKey = merchants.get(order.optString("appid"));
			if (appKey == null) {
				reply(exchange, answer.put("respCode", "403").put("respMsg", "商户不存在"));
				return;
			}
			if (!sign(order, appKey).equals(order.optString("signature"))) {
				reply(exchange, answer.put("respCode", "401").put("respMsg", "签名错误"));
				return;
			}
			String payChannelId = order.optString("payChannelId");
			Kind kind = channels.get(payChannelId);
			if (payChannelId.length() > 0 && kind == null) {
				reply(exchange, answer.put("respCode", "404").put("respMsg", "支付方式未开通"));
				return;
			}
			String orderNo = "DL" + System.currentTimeMillis() + sequence.incrementAndGet();
			orders.put(orderNo, order);
			accepted.add(order);
			results.put(orderNo, 1);
			String host = exchange.scheme + exchange.host;
			if (kind == null) {
				answer.put("respCode", "200").put("respMsg", "下单成功").put("cashUrl", host + "/sdk/page/" + orderNo);
			} else {
				answer.put("respCode", "1000").put("respMsg", "下单成功").put("payChannelId", payChannelId)
						.put("orderNo", orderNo).put("appId", wxAppId)
						.put("channelId", kind == Kind.WX_SDK ? "0000000001"
								: kind == Kind.SWIFTPASS ? "0000000059" : payChannelId)
						// the kinds up to SWIFTPASS are paid through an SDK, the others through a URL
						.put("resultType", kind.ordinal() <= Kind.SWIFTPASS.ordinal() ? "1" : "0")
						.put("extra", extra(kind, orderNo, order, host));
			}
			reply(exchange, answer);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private String extra(Kind kind, String orderNo, JSONObject order, String host) throws Exception {
		String subject = URLEncoder.encode(order.optString("subject"), "utf-8");
		int amount = order.optInt("amount");
		switch (kind) {
			case ORDER:
				return "out_trade_no=" + orderNo + "&subject=" + subject
						+ "&total_fee=" + String.format("%d.%02d", amount / 100, amount % 100);
			case WALLET:
				return "order_no=" + orderNo + "&goods_name=" + subject + "&total_amount=" + amount;
			case WX_SDK:
				JSONObject req = new JSONObject().put("appid", wxAppId).put("partnerid", "1" + secret.substring(0, 9))
						.put("prepayid", "wx" + orderNo).put("package", "Sign=WXPay").put("noncestr", hex(16))
						.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
				return req.put("sign", sign(req, secret).toUpperCase()).toString();
			case SWIFTPASS:
				return new JSONObject().put("status", swiftPassStatus).put("token_id", hex(16))
						.put("app_id", wxAppId).toString();
			case WEIXIN:
				return "weixin://wxpay/bizpayurl?pr=" + orderNo;
			case ZWX:
				return host + "/zwx/pay?prepay_id=wx" + orderNo + "&type=wechat";
			default:
				return host + "/sdk/page/" + orderNo;
		}
	}

	private void payResult(Exchange exchange) throws IOException {
		String query = exchange.uri.getRawQuery();
		String orderNo = query == null ? "" : URLDecoder.decode(query.replaceFirst("^.*?orderNo=([^&]*).*$", "$1"), "utf-8");
		Integer code = results.get(orderNo);
		send(exchange, code == null ? 404 : 200, code == null ? "no such order" : code.toString(), "text/plain");
	}

	private void page(Exchange exchange) throws IOException {
		String orderNo = exchange.uri.getPath().split("/")[3];
		JSONObject order = orders.get(orderNo);
		if (order == null) {
			send(exchange, 404, "no such order", "text/plain");
			return;
		}
		send(exchange, 200, "<html><body><h3>" + order.optString("subject").replace("<", "&lt;") + "</h3><p>"
				+ order.optInt("amount") + "</p></body></html>", "text/html");
	}

	private void log(Exchange exchange, List<String> logs) throws IOException {
		logs.add(String.valueOf(exchange.uri.getRawQuery()));
		send(exchange, 200, "ok", "text/plain");
	}

	/** The order signature rule: sorted non-empty fields but signature, then &key=, MD5 hex. */
	private static String sign(JSONObject fields, String key) throws Exception {
		Map<String, String> sorted = new TreeMap<String, String>();
		for (Iterator<String> names = fields.keys(); names.hasNext();) {
			String name = names.next();
			String value = fields.get(name).toString();
			if (!name.equals("signature") && !value.isEmpty()) {
				sorted.put(name, value);
			}
		}
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : sorted.entrySet()) {
			text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
		}
		text.append("key=").append(key);
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes("utf-8"))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private void reply(Exchange exchange, JSONObject answer) throws Exception {
		byte[] sealed = rsa(Cipher.ENCRYPT_MODE, keys.getPrivate(), answer.toString().getBytes("utf-8"), 117);
		exchange.headers.append("Set-Cookie: DLSESSION=").append(hex(8)).append("; Path=/\r\n");
		send(exchange, 200, Base64.getEncoder().encodeToString(sealed), "text/plain");
	}

	private static byte[] rsa(int mode, Key key, byte[] data, int block) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, key);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int offset = 0; offset < data.length; offset += block) {
			out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
		}
		return out.toByteArray();
	}

	private static void send(Exchange exchange, int status, String body, String type) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
				+ "; charset=utf-8\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n"
				+ exchange.headers + "\r\n";
		exchange.out.write(head.getBytes(StandardCharsets.UTF_8));
		exchange.out.write(bytes);
		exchange.out.flush();
	}

	private String hex(int bytes) {
		byte[] data = new byte[bytes];
		random.nextBytes(data);
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
