/*
 * Sets JVM-wide statics before each test so the SDK's requests reach this server: its public key,
 * a default SSL factory trusting its certificate, and the https proxy aimed at its port. after()
 * stops the server and clears the two proxy properties.
 */
package com.aldalin.dlpaysdk;

import com.aldalin.dlpaysdk.net.UrlConstant;

import javax.net.ssl.HttpsURLConnection;

import org.junit.rules.ExternalResource;

import server.PayServer;

/** Starts the stand-in pay server for a test and points the SDK at it with its settings. */
public class StandInServer extends ExternalResource {
	public static final String APP_ID = "app-1";
	public static final String APP_KEY = "key-1";
	public PayServer server;
	public int port;

	@Override
	protected void before() throws Throwable {
		server = new PayServer();
		server.addMerchant(APP_ID, APP_KEY);
		port = server.start();
		UrlConstant.PUBLIC_KEY = server.publicKey();
		HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(port));
	}

	@Override
	protected void after() {
		server.stop();
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}
}
