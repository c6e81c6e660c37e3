package com.aldalin.dlpaysdk;

import com.aldalin.dlpaysdk.net.UrlConstant;

import org.junit.rules.ExternalResource;

import server.PayServer;

/** Starts the stand-in pay server for a test and points the SDK at it with the two settings. */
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
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@Override
	protected void after() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
