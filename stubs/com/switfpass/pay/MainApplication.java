/* Stand-in for the SwiftPass SDK's constants, which can't be had here. */
package com.switfpass.pay;

public class MainApplication {
	public static final String WX_APP_TYPE = "pay.weixin.app";
}
