/* Stand-in for the zwx H5 pay library's page opener, which can't be had here: it opens the url. */
package com.zwxpay.android.h5_library.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class WebViewManager {
	private final Activity activity;

	public WebViewManager(Activity activity, boolean showLoading) {
		this.activity = activity;
	}

	public void showWebView(String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
