/*
 * Runs a single payment without a visible screen of its own: it reads the order details from the
 * launching intent, starts the matching channel (an SDK, an external app, a hidden WebView page or
 * a helper WebView), and turns whatever result comes back into one report to the host app. Results
 * arrive through several routes: WXhandler, resulthandler, the "dopay" JavaScript bridge,
 * onActivityResult, the back key and the order check in onResume. Each route that ends the payment
 * follows the same order: stamp DLwebViewActivity.payResultCallbackTime, store
 * DLPayManager.payResult, call UrlConstant.callback.dlPayResult, call AppUtil.sendData, then
 * finish. Static fields carry the order number, the polling flag and the in-progress flag between
 * this instance, background threads and later instances.
 */
package com.aldalin.dlpaysdk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aldalin.dlpaysdk.alipay.DLAlipay;
import com.aldalin.dlpaysdk.bfb.DLpayBFB;
import com.aldalin.dlpaysdk.callback.DLCallBack;
import com.aldalin.dlpaysdk.callback.DLPayResulthandler;
import com.aldalin.dlpaysdk.callback.WXPayResulthandler;
import com.aldalin.dlpaysdk.encryutil.StringUtil;
import com.aldalin.dlpaysdk.net.UrlConstant;
import com.aldalin.dlpaysdk.util.AppUtil;
import com.aldalin.dlpaysdk.wx.DLWXPay;
import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zwxpay.android.h5_library.manager.CheckOderManager;
import com.zwxpay.android.h5_library.manager.WebViewManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity launched with an intent extra named "bundle". Its WebView is the only content view, and
 * is attached only when onCreate reaches its end without returning early.
 */
public class NoViewActivity extends Activity {


    private String payChannelId;
    private String channelId;
    private String appId;
    private String extra;
    /**
     * Static so the polling threads started in onActivityResult can read it; each onCreate
     * overwrites it with the newest order.
     */
    private static String orderNo;
    private String resultType;
    protected ProgressDialog loadingDialog = null;
    private WebView webView;
    /**
     * Counts onResume calls while a zwx payment is open; the order check runs only when the count
     * is even.
     */
    int zwxResumeCount = 0;
    /**
     * Set once in onCreate and used only for the timing log.
     */
    long getResultTime = 0;
    /**
     * Set when the hidden WebView is sent to an http URL. The next onActivityResult with a request
     * code other than 11 then polls the server once and clears it.
     */
    private static boolean canReq = false;
    /**
     * The instance stored by the latest onCreate and handed out by getNv.
     */
    private static NoViewActivity nv = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nv = this;
        // The intent must carry a Bundle under "bundle", or these reads throw. payChannelId is
        // compared with equals below, so it must be non-null. resultType must also be non-null
        // whenever the wechat or alipay branch reaches it.
        payChannelId = this.getIntent().getBundleExtra("bundle").getString("payChannelId");
        extra = this.getIntent().getBundleExtra("bundle").getString("extra");
        orderNo = this.getIntent().getBundleExtra("bundle").getString("orderNo");
        channelId = this.getIntent().getBundleExtra("bundle").getString("channelId");
        appId = this.getIntent().getBundleExtra("bundle").getString("appId");
        getResultTime = System.currentTimeMillis();
        AppUtil.LOG_DEBUG("订单号为"+ DLPayManager.getMchntOrderNo() +"获取到服务器返回值时间："+getResultTime);
        // The start time must be a decimal millisecond string, or parseLong throws. Example: a
        // start of 1000 and a getResultTime of 1250 log a difference of 250ms.
        AppUtil.LOG_DEBUG("订单号为"+DLPayManager.getMchntOrderNo() +"起调支付到响应时间差："+(getResultTime - Long.parseLong(DLPayManager.getPayStartTime()))+"ms");
        resultType = this.getIntent().getBundleExtra("bundle").getString("resultType");

        // The WebView is built before the channel dispatch because the http branch of WXhandler
        // loads pages into it. The "dopay" bridge is added to it further down.
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
                true);
        webView.getSettings().setLayoutAlgorithm(
                WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setDomStorageEnabled(true);
        // Shows the non-cancelable spinner. Page loads show and hide it again, and onPause
        // dismisses it.
        loadDialg();
        // 处理支付
        if (payChannelId.equals("bfb")) {
            DLPayManager.payType = "bfb_sdk";
            // For the BFB SDK, the outcome comes back through resulthandler, which reports it and
            // finishes.
            DLpayBFB payBFB = new DLpayBFB(this, resulthandler);
            payBFB.BFBPay(extra);
        } else if (payChannelId.equals("wechat")) {
            // 判断是否安装微信
            if (!AppUtil.isWeixinAvilible(this)) {
                // With no WeChat app found, the payment fails at once. The return skips the
                // WebView setup, so nothing is ever shown.
                DLwebViewActivity.payResultCallbackTime = System.currentTimeMillis()+"";
                UrlConstant.callback.dlPayResult(
                        StringUtil.RESULT_PAY_FAIL, "未发现有效应用");
                DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
                AppUtil.sendData();
                NoViewActivity.this.finish();
                return;
            } else if (resultType.equals("0")) {
                DLPayManager.payType = "wechat";
                if (extra.contains("zwx")) {
                    // isPaying is static, so a new instance created while a zwx payment is still
                    // open returns here without starting a second one.
                    if (isPaying)
                        return;
                    // Takes the text between "prepay_id=" and "&type". Example:
                    // "a?prepay_id=X9&type=1" yields "X9". If "&type" is missing, or comes before
                    // prepay_id, substring throws.
                    prepay_id = extra.substring(extra.indexOf("prepay_id")
                            + "prepay_id=".length(), extra.indexOf("&type"));
                    // Hands the page to WebViewManager and returns before this activity's own
                    // WebView is attached. The result is then learned from the order check in
                    // onResume, which needs prepay_id and isPaying.
                    WebViewManager wm = new WebViewManager(NoViewActivity.this, true);
                    wm.showWebView(extra);
                    isPaying = true;
                    return;
                } else {
                	// extra goes to WXhandler as the message object. WXPayresult routes a string
                	// starting with "weixin" to the app, one starting with "http" to the WebView,
                	// and parses anything else as a numeric status.
                	Message message = new Message();
            		message.obj = extra;
            		WXhandler.sendMessage(message);
                }
            } else if (resultType.equals("1")) {
            	//微信公众平台支付，使用腾讯官方SDK
            	if ("0000000001".equals(channelId)) {
            		DLPayManager.payType = "wechat_sdk";
            		//通过WXAPIFactory工厂，获取IWXAPI的实例
            		IWXAPI api = WXAPIFactory.createWXAPI(this, appId);
					//注册appId
					api.registerApp(appId);
					//设置支付AppId
            		DLwebViewActivity.setPayAppid(appId);
            		DLWXPay wxpay = new DLWXPay(this, api);
            		wxpay.wxPay(extra);
            	} else if ("0000000059".equals(channelId)) {
            		JSONObject json = null;
            		try {
						// Expects a JSON object with "status", "token_id" and "app_id". A missing
						// key or bad JSON throws JSONException, which the catch below reports as a
						// failed payment.
						json = new JSONObject(extra);
						//如果返回值不是0，如是其他值，提示匹配不到应用
						if (!json.getString("status").equalsIgnoreCase("0")) {
							DLPayManager.payType = "wechat_sdk";
							DLwebViewActivity.payResultCallbackTime = System.currentTimeMillis()+"";
							UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_FAIL, "未发现有效应用");
							DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
							AppUtil.sendData();
			                NoViewActivity.this.finish();
			                return ;
						}
						RequestMsg msg = new RequestMsg();
						msg.setTokenId(json.getString("token_id"));
						//微信App支付
						msg.setTradeType(MainApplication.WX_APP_TYPE);
						msg.setAppId(json.getString("app_id"));
						//设置支付AppId
	            		DLwebViewActivity.setPayAppid(json.getString("app_id"));
						// Only a status of "0" (ignoring case) reaches here. The plugin gets the
						// token and app id for an app-type trade.
						PayPlugin.unifiedAppPay(this, msg);
            		} catch (JSONException e) {
						// Parse failures end the payment as failed with USER_PAY_FAIL, unlike the
						// status check above, which reports the no-app message.
						e.printStackTrace();
						DLwebViewActivity.payResultCallbackTime = System.currentTimeMillis()+"";
						DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
						UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_FAIL, StringUtil.USER_PAY_FAIL);
						AppUtil.sendData();
						NoViewActivity.this.finish();
					}
            	}
            }
        } else if (payChannelId.equals("alipay")) {
            if (resultType.equals("0")) {
                DLPayManager.payType = "alipay";
            	// When resultType is "0", Alipay goes through WXhandler just like the WeChat web
            	// flow. Any other resultType uses the Alipay SDK, whose result arrives through
            	// resulthandler.
            	Message message = new Message();
        		message.obj = extra;
        		WXhandler.sendMessage(message);
            } else {
                DLPayManager.payType = "alipay_sdk";
                // 调用支付宝支付
                DLAlipay aliPay = new DLAlipay(this, resulthandler);
                aliPay.aliPay(extra);
            }
        } else if (payChannelId.equals(DLCallBack.PAY_WITH_BANK) || payChannelId.equals(DLCallBack.PAY_WITH_QQ)) {
        	// Bank and QQ share the WXhandler route; only the recorded payType differs.
        	if (payChannelId.equals(DLCallBack.PAY_WITH_BANK)) {
        		DLPayManager.payType = "bank";
        	} else if (payChannelId.equals(DLCallBack.PAY_WITH_QQ)) {
        		DLPayManager.payType = "qq";
        	}
        	Message message = new Message();
    		message.obj = extra;
    		WXhandler.sendMessage(message);
        }
        
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // 不弹出提示，但须答复，页面脚本才会从 alert 往下走
                result.confirm();
                // Returning true marks the alert as handled, so WebView shows no dialog of its
                // own.
                return true;
            }

        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);
                // dissDialog clears loadingDialog, so each page start builds a new dialog, and
                // each page finish removes it.
                loadDialg();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dissDialog();
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url == null || url.equals("")
                        || url.startsWith("weixin") || url.contains("alipay")
                        || url.contains("qq")) {
                } else {
                    return super.shouldOverrideUrlLoading(webView, url);
                }
                // Alipay and QQ links start with no result expected. If nothing can open them, the
                // failure is reported, but the activity stays open.
                if (url.contains("alipay") || url.contains("qq")) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // 没有应用能打开此链接，与下面的链接一样按支付失败回调
                        DLwebViewActivity.payResultCallbackTime = System.currentTimeMillis()+"";
                        DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
                        UrlConstant.callback.dlPayResult(
                                StringUtil.RESULT_PAY_FAIL, "应用异常");
                        AppUtil.sendData();
                    }
                    // Returning true keeps the WebView from loading the URL itself, even when the
                    // launch failed.
                    return true;
                }
                try {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    // Request code 11 makes onActivityResult poll the server for this order when
                    // the user comes back.
                    startActivityForResult(intent, 11);
                } catch (Throwable e) {
                	DLwebViewActivity.payResultCallbackTime = System.currentTimeMillis()+"";
                    DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
                    UrlConstant.callback.dlPayResult(
                            StringUtil.RESULT_PAY_FAIL, "应用异常");
                    AppUtil.sendData();
                }
                return true;
            }

            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // 证书无效时取消加载
                handler.cancel();
            }
        });
        // Pages call dopay.callback(payState, errorMsg); errorMsg is never read. State "2" means
        // success, "4" failure, "0" and "3" change nothing except the timestamp and keep waiting,
        // and any other value is reported as still paying. Each reported state finishes the
        // activity.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void callback(String payState, String errorMsg) {
            	DLwebViewActivity.payResultCallbackTime = System.currentTimeMillis()+"";
                if (TextUtils.equals("0", payState) || TextUtils.equals("3", payState)) {
                } else if (TextUtils.equals("2", payState)) {
                    DLPayManager.payResult = StringUtil.RESULT_PAY_SUCCESS;
                    UrlConstant.callback.dlPayResult(
                            StringUtil.RESULT_PAY_SUCCESS, StringUtil.USER_PAY_SUCCESS);
                    AppUtil.sendData();
                    NoViewActivity.this.finish();
                } else if (TextUtils.equals("4", payState)) {
                    DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
                    UrlConstant.callback.dlPayResult(
                            StringUtil.RESULT_PAY_FAIL, StringUtil.USER_PAY_FAIL);
                    AppUtil.sendData();
                    NoViewActivity.this.finish();
                } else {
                    DLPayManager.payResult = StringUtil.RESULT_PAY_ING;
                    UrlConstant.callback.dlPayResult(
                            StringUtil.RESULT_PAY_ING, StringUtil.USER_PAY_ING);
                    AppUtil.sendData();
                    NoViewActivity.this.finish();
                }
            }
        }, "dopay");
        // Reached only when no branch above returned early.
        setContentView(webView);
    }


    /**
     * 支付返回结果
     */
    private WXPayResulthandler WXhandler = new WXPayResulthandler() {
        // 支付完成回调
        protected void WXPayresult(String statCode, String pay_type) {

            // statCode may be the extra from onCreate or the server reply polled in
            // onActivityResult, so it must be non-null. Only the numeric branch finishes the
            // activity; the weixin and http branches wait for onActivityResult.
            if (statCode.startsWith("weixin")) {
                if (AppUtil.isWeixinAvilible(NoViewActivity.this)) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(statCode);
                    intent.setData(content_url);
                    startActivityForResult(intent, 11);
                } else {
                    DLwebViewActivity.payResultCallbackTime = System.currentTimeMillis()+"";
                    UrlConstant.callback.dlPayResult(
                            StringUtil.RESULT_PAY_FAIL, "未发现有效应用");
                    DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
                    AppUtil.sendData();
                    NoViewActivity.this.finish();
                }
            } else if (statCode.startsWith("http")) {
                // Set before loading, so the onActivityResult that follows will poll the order
                // once.
                canReq = true;
                webView.loadUrl(statCode);
            } else {
                // Any text that is not a weixin scheme, not http and not an integer makes parseInt
                // throw NumberFormatException. Example mapping: "0" or "1" means paying, "2"
                // success, "3" failure, "4" cancel, and "7" failure.
                int code = Integer.parseInt(statCode);
                switch (code) {
                    case 0:
                    case 1:
                        DLPayManager.payResult = StringUtil.RESULT_PAY_ING;
                        UrlConstant.callback.dlPayResult(
                                StringUtil.RESULT_PAY_ING,
                                StringUtil.USER_PAY_ING);
                        break;
                    case 2:
                        DLPayManager.payResult = StringUtil.RESULT_PAY_SUCCESS;
                        UrlConstant.callback.dlPayResult(
                                StringUtil.RESULT_PAY_SUCCESS,
                                StringUtil.USER_PAY_SUCCESS);
                        break;
                    case 3:
                        DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
                        UrlConstant.callback.dlPayResult(
                                StringUtil.RESULT_PAY_FAIL,
                                StringUtil.USER_PAY_FAIL);
                        break;
                    case 4:
                        DLPayManager.payResult = StringUtil.RESULT_PAY_CANCLE;
                        UrlConstant.callback.dlPayResult(
                                StringUtil.RESULT_PAY_CANCLE,
                                StringUtil.USER_PAY_CANCLE);
                        break;
                    default:
                        DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
                        UrlConstant.callback.dlPayResult(
                                StringUtil.RESULT_PAY_FAIL,
                                StringUtil.USER_PAY_FAIL);
                        break;
                }
                // In this branch the timestamp is stamped after the callback, not before it as on
                // the other routes.
                DLwebViewActivity.payResultCallbackTime = System.currentTimeMillis()+"";
                AppUtil.sendData();
                NoViewActivity.this.finish();
            }
        }


    };

    /**
     * 支付返回结果
     */
    private DLPayResulthandler resulthandler = new DLPayResulthandler() {

        // Maps SDK status codes to the host callback and passes statCode through unchanged. A code
        // other than cancel, fail or success counts as paying. A null statCode passes the
        // TextUtils check but throws at the equals that follows.
        protected void dlPayresult(String statCode, String pay_type) {
            DLwebViewActivity.payResultCallbackTime = System.currentTimeMillis()+"";
            if (TextUtils.equals(StringUtil.RESULT_PAY_CANCLE, statCode)) {
                DLPayManager.payResult = StringUtil.RESULT_PAY_CANCLE;
                UrlConstant.callback.dlPayResult(statCode,
                        StringUtil.USER_PAY_CANCLE);
                AppUtil.sendData();
                NoViewActivity.this.finish();
            } else if (statCode.equals(StringUtil.RESULT_PAY_FAIL)) {
                DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
                UrlConstant.callback.dlPayResult(statCode,
                        StringUtil.USER_PAY_FAIL);
                AppUtil.sendData();
                NoViewActivity.this.finish();
            } else if (statCode.equals(StringUtil.RESULT_PAY_SUCCESS)) {
                DLPayManager.payResult = StringUtil.RESULT_PAY_SUCCESS;
                UrlConstant.callback.dlPayResult(statCode,
                        StringUtil.USER_PAY_SUCCESS);
                AppUtil.sendData();
                NoViewActivity.this.finish();
            } else {
                DLPayManager.payResult = StringUtil.RESULT_PAY_ING;
                UrlConstant.callback.dlPayResult(statCode,
                        StringUtil.USER_PAY_ING);
                AppUtil.sendData();
                NoViewActivity.this.finish();
            }
        }

    };

    /**
     * Static, so the guard in onCreate and the check in onResume hold across instances. onDestroy
     * and the order-check listener clear it.
     */
    private static boolean isPaying = false;
    /**
     * Set from the zwx extra in onCreate. onResume uses it to query the order.
     */
    private static String prepay_id = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The server query runs on a new thread, and its reply is handed to WXhandler. A weixin
        // launch always polls, whatever resultCode the app returned.
        if (requestCode == 11) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message message = new Message();
                    String result = AppUtil.PayResult(UrlConstant.MOBIEL_WECHAT_CALLBACK, orderNo);
                    message.obj = result;
                    WXhandler.sendMessage(message);
                }
            }).start();
        } else {
            // Polls once after an http page. The calling thread pauses for 1500 ms before the
            // query thread starts.
            if (canReq) {
                canReq = false;
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        String result = AppUtil.PayResult(UrlConstant.MOBIEL_WECHAT_CALLBACK, orderNo);
                        message.obj = result;
                        WXhandler.sendMessage(message);
                    }
                }).start();
            } else {
                // When neither of the cases above applies, the result must come in the returned
                // intent's "pay_result" extra. No intent means failure.
                if (data == null) {
                    DLwebViewActivity.payResultCallbackTime = System.currentTimeMillis()+"";
                    DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
                    UrlConstant.callback.dlPayResult(
                            StringUtil.RESULT_PAY_FAIL, StringUtil.USER_PAY_FAIL);
                    AppUtil.sendData();
                    NoViewActivity.this.finish();
                    return;
                }
                String result = data.getExtras().getString("pay_result");
                // Only "success", "fail" and "cancel" (ignoring case) end the payment. Any other
                // value leaves the activity open with nothing reported.
                if (result.equalsIgnoreCase("success")) {
                    // 支付成功后，解析支付结果判断成功
                    DLwebViewActivity.payResultCallbackTime = System.currentTimeMillis()+"";
                    DLPayManager.payResult = StringUtil.RESULT_PAY_SUCCESS;
                    UrlConstant.callback.dlPayResult(
                            StringUtil.RESULT_PAY_SUCCESS,
                            StringUtil.USER_PAY_SUCCESS);
                    AppUtil.sendData();
                    NoViewActivity.this.finish();
                } else if (result.equalsIgnoreCase("fail")) {
                    DLwebViewActivity.payResultCallbackTime = System.currentTimeMillis()+"";
                    DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
                    UrlConstant.callback.dlPayResult(
                            StringUtil.RESULT_PAY_FAIL, StringUtil.USER_PAY_FAIL);
                    AppUtil.sendData();
                    NoViewActivity.this.finish();
                } else if (result.equalsIgnoreCase("cancel")) {
                    DLwebViewActivity.payResultCallbackTime = System.currentTimeMillis()+"";
                    DLPayManager.payResult = StringUtil.RESULT_PAY_CANCLE;
                    UrlConstant.callback.dlPayResult(
                            StringUtil.RESULT_PAY_CANCLE,
                            StringUtil.USER_PAY_CANCLE);
                    AppUtil.sendData();
                    NoViewActivity.this.finish();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always ends the payment as cancelled, whatever its real state, and consumes the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	dissDialog();
            DLwebViewActivity.payResultCallbackTime = System.currentTimeMillis()+"";
            DLPayManager.payResult = StringUtil.RESULT_PAY_CANCLE;
            UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_CANCLE, StringUtil.USER_PAY_CANCLE);
            AppUtil.sendData();
            NoViewActivity.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 开始提示加载
     */
    public void loadDialg() {
        if (loadingDialog == null) {
            // Arguments: empty title, indeterminate, not cancelable, so only dissDialog can close
            // it. The else branch runs only while an undismissed dialog is still held.
            loadingDialog = ProgressDialog.show(this, "", "正在加载...", true, false);
        } else {
            loadingDialog.show();
        }
    }

    /**
     * 结束提示加载
     */
    public void dissDialog() {
        if (loadingDialog != null) {
            // Dropping the reference makes the next loadDialg build a new dialog, rather than
            // reshowing a dismissed one.
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the spinner while another app, such as a payment app, is in front.
        dissDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dissDialog();
        // 未查完状态就离开时，放开支付中标记，下一笔同类支付才能发起
        isPaying = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only for the zwx flow. Example: onCreate sets isPaying, so the first resume makes
        // the count 1 and skips. Coming back from the payment page makes it 2, and the order is
        // checked then.
        if (isPaying && prepay_id != null && !prepay_id.equals("")) {
            ++zwxResumeCount;
            if (zwxResumeCount % 2 == 0) {
                CheckOderManager cm = new CheckOderManager();
                cm.checkState(this, prepay_id, new CheckOderManager.QueryPayListener() {
                    @Override
                    public void getPayState(String state) {
                        DLwebViewActivity.payResultCallbackTime = System.currentTimeMillis()+"";
                        if ("SUCCESS".equalsIgnoreCase(state)) {
                            DLPayManager.payResult = StringUtil.RESULT_PAY_SUCCESS;
                            UrlConstant.callback.dlPayResult(
                                    StringUtil.RESULT_PAY_SUCCESS,
                                    StringUtil.USER_PAY_SUCCESS);
                        } else if ("NOTPAY".equalsIgnoreCase(state)) {
                            DLPayManager.payResult = StringUtil.RESULT_PAY_ING;
                            UrlConstant.callback.dlPayResult(
                                    StringUtil.RESULT_PAY_ING,
                                    StringUtil.USER_PAY_ING);
                        } else if ("CLOSED".equalsIgnoreCase(state)) {
                            DLPayManager.payResult = StringUtil.RESULT_PAY_CANCLE;
                            UrlConstant.callback.dlPayResult(
                                    StringUtil.RESULT_PAY_CANCLE,
                                    StringUtil.USER_PAY_CANCLE);
                        } else {
                            DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
                            UrlConstant.callback.dlPayResult(
                                    StringUtil.RESULT_PAY_FAIL,
                                    StringUtil.USER_PAY_FAIL);
                        }
                        isPaying = false;
                        AppUtil.sendData();
                        NoViewActivity.this.finish();
                    }
                });
            }
        }
    }

    /**
     * Returns the instance set by the latest onCreate, or null if none has run. The value is never
     * cleared when an activity finishes.
     */
    public static NoViewActivity getNv() {
		return nv;
	}
}
