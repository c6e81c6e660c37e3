/*
 * Hosts a payment cashier page in a WebView and turns the page's script calls into payment
 * actions. The page calls methods on the "dopay" bridge object, and each call does one of three
 * things: posts a URL back to the WebView through the handler, starts a native SDK payment, or
 * reports a final result. Every reported outcome runs the same steps: stamp payResultCallbackTime,
 * set DLPayManager.payResult, call UrlConstant.callback.dlPayResult, call AppUtil.sendData, then
 * usually finish. The static fields isPaying, prepay_id and canReq carry state between the bridge,
 * URL interception and onResume, so a payment completed outside this screen can be checked when
 * the user returns.
 */
package com.aldalin.dlpaysdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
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
 * JavaScript is switched on in onCreate because the bridge methods depend on it; the annotation
 * only suppresses the lint warning for that call.
 */
@SuppressLint("SetJavaScriptEnabled")
public class DLwebViewActivity extends Activity {
	private WebView  webView;
	/**
	 * Each of these codes is compared with the payWay argument the page passes to startPayWay.
	 */
	private String alipayCode = "alipay";
	private String bfbCode = "bfb";
	private String wechatCode = "wechat";
	private String qqCode = DLCallBack.PAY_WITH_QQ;

	/**
	 * Base cashier URL taken from the launching intent; onCreate loads it with "/0" appended.
	 */
	private String cashUrl;
 protected ProgressDialog loadingDialog;
 /**
  * Set in onCreate to the current epoch milliseconds, stored as a string.
  */
 private static String payShowTime;
 /**
  * Refreshed to the current epoch milliseconds on each path that reports a result. callback() also
  * refreshes it on entry, even when payState is "0".
  */
 public static String payResultCallbackTime;

 /**
  * Returns the appid stored by one of the SDK payment paths; it stays null until one of them runs.
  */
 public static String getPayAppid() {
 	return payAppid;
 }


 public static void setPayAppid(String payAppid) {
 	DLwebViewActivity.payAppid = payAppid;
 }


	/**
	 * Holds the order id cut out of the H5 payment data in the four-argument startPayWay; onResume
	 * queries the order's state with it.
	 */
	private static String prepay_id = null;
	/**
	 * True while an H5 payment started through WebViewManager is still open. While set, a second
	 * such payment is ignored and onResume checks the order; it is cleared when a result arrives
	 * or in onDestroy.
	 */
	private static boolean isPaying = false;
	/**
	 * Set when the WebView is allowed to load a URL normally; onResume uses it once to ask the
	 * page for payResult().
	 */
	private static boolean canReq = false;
	private static String payAppid=null;
public static String getPayShowTime() {
	return payShowTime;
}


public static void setPayShowTime(String payShowTime) {
	DLwebViewActivity.payShowTime = payShowTime;
}

public static String getPayResultCallbackTime() {
	return payResultCallbackTime;
}


/**
 * Points to the most recently created instance; onCreate assigns it.
 */
private  static DLwebViewActivity dlv=null;


public static DLwebViewActivity getDlv() {
	return dlv;
}



protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, which is why this call
		// comes before the WebView is attached at the end of onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		payShowTime = System.currentTimeMillis()+"";

		// Precondition: the launching intent must carry a Bundle extra named "bundle" that holds a
		// "cashUrl" string.
		cashUrl = getIntent().getBundleExtra("bundle").getString("cashUrl");
		dlv=this;
		 webView = new WebView(this);  
		 webView.getSettings().setJavaScriptEnabled(true); 

		 webView.getSettings().setUseWideViewPort(true);
	    webView.getSettings().setSupportZoom(true);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
	    webView.getSettings().setDomStorageEnabled(true);

	    // The page calls these overloads under the name "dopay". They run off the main thread, so
	    // any UI work goes through runOnUiThread or the handler.
	    webView.addJavascriptInterface(new Object(){
	    	
	    	/**
	    	 * 微信支付
	    	 * @param payWay    支付方式 (wechat：微信)
	    	 * @param data     支付数据
	    	 * @param appId    微信appid,由sdk处理(1)时使用
	    	 * @param resultType 支付结果处理方式： 由sdk处理(1)或者交给用户处理(0)
	    	 */
	    	@JavascriptInterface
	    	public void startPayWay(String payWay,final String data , String appId, String resultType) {
	    		
	    		// Only the "wechat" code is handled here; any other payWay does nothing.
	    		if (TextUtils.equals(payWay,wechatCode)) {
					
	    			// If the app check fails, the call reports failure and closes the screen
	    			// before any payment type is recorded.
	    			if(!AppUtil.isWeixinAvilible(DLwebViewActivity.this)){
						payResultCallbackTime = System.currentTimeMillis()+"";
						UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_FAIL, "未发现有效应用");
						DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
						AppUtil.sendData();
						finish();
						return;
				
	    			}
	    			DLPayManager.payTypeCertainTime =System.currentTimeMillis()+"";
		    		// "0" hands the payment to the page or the H5 flow; "1" uses the native SDK.
		    		// Any other value does nothing after the timestamp is set.
		    		if(resultType.equals("0")){

		    			DLPayManager.payType = "wechat";

		    			// Data containing "zwx" goes through the H5 flow; anything else is treated
		    			// as a URL and loaded into this WebView.
		    			if (data.contains("zwx")){
		    				// 正在支付中，不重复发起

							if(isPaying){
								return;
							}
		    				// Example: for "…?prepay_id=ab12&type=1", the start index is the
		    				// position of "prepay_id" plus 10, and the end is the position of
		    				// "&type", which gives "ab12". The data must therefore contain "&type"
		    				// after the id.
		    				prepay_id = data.substring(data.indexOf("prepay_id")+"prepay_id=".length(), data.indexOf("&type"));
		    				// WebViewManager shows a view, so it is built on the UI thread rather
		    				// than on the bridge thread.
		    				runOnUiThread(new Runnable() {
								@Override
								public void run() {
									WebViewManager manager=new WebViewManager(DLwebViewActivity.this,true);
									manager.showWebView(data);
								}
							});

		    				
		    				// Setting the flag makes onResume query prepay_id when the user comes
		    				// back, and blocks repeat calls until then.
		    				isPaying = true;
		    			}else {

		    				// The handler moves the URL to the main thread, where WebView calls
		    				// have to run.
		    				Message msg=new Message();
	    					msg.obj = data;
	    					handler.sendMessage(msg);
		    			}
		    			
		    		}else if(resultType.equals("1")){
		    			
		    			// 微信SDK支付
		    			
						DLPayManager.payType="wechat_sdk";
		    			// 通过WXAPIFactory工厂，获取IWXAPI的实例
		    			IWXAPI api = WXAPIFactory.createWXAPI(DLwebViewActivity.this, appId);
		    			// The app id is registered with the SDK and also kept statically so
		    			// getPayAppid can return it later.
		    			api.registerApp(appId);
			    		 setPayAppid(appId);
		    			
		    			DLWXPay wxpay = new DLWXPay(DLwebViewActivity.this,api);
						wxpay.wxPay(data);
		    			 
		    		}
	    		}
	   
	    	}
	    	
	    	
	    	/**
	    	 * 支付宝网页支付或微信SDK支付
	    	 * @param payWay    支付方式 (alipay：支付宝  wechat：微信)
	    	 * @param data      支付请求数据
	    	 * @param resultType 支付宝：作为消息的what；微信：由sdk处理(1)
	    	 */
	    	@JavascriptInterface
	    	public void startPayWay(String payWay, String data, String resultType) {

	    		DLPayManager.payTypeCertainTime =System.currentTimeMillis()+"";
	    		if(TextUtils.equals(payWay, alipayCode)){
	    			DLPayManager.payType="alipay";
	    			Message msg=new Message();
	    			msg.obj = data;
	    			// resultType must be a decimal integer, or parseInt throws. The value becomes
	    			// msg.what, which the handler does not read.
	    			msg.what = Integer.parseInt(resultType);
	    			handler.sendMessage(msg);
	    		}else if(TextUtils.equals(payWay, wechatCode)){
	    			DLPayManager.payType="wechat_sdk";
	    			// Only resultType "1" is acted on; for other values only payType is recorded.
	    			if(resultType.equals("1")){
	    				if(!AppUtil.isWeixinAvilible(DLwebViewActivity.this)){
	    					payResultCallbackTime = System.currentTimeMillis()+"";
	    					UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_FAIL, "未发现有效应用");
	    					DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
	    					AppUtil.sendData();
	    					finish();
	    					return;
	    				}
	    				try {
	    					// The data is expected to be JSON with "status", "token_id" and
	    					// "app_id". A status of "0" (case-insensitive) starts the plugin
	    					// payment and returns early.
	    					JSONObject json = new JSONObject(data);
	    					if(json.getString("status").equalsIgnoreCase("0")){
	    						RequestMsg msg = new RequestMsg();
	    						msg.setTokenId(json.getString("token_id"));
	    						msg.setTradeType(MainApplication.WX_APP_TYPE);
	    						String appid = json.getString("app_id");
	    						AppUtil.LOG_DEBUG("APPID:  "+appid);
	    						msg.setAppId(appid);
	    						setPayAppid(appid);
	    						// onActivityResult treats any request code other than 20 as a
	    						// plugin result and reads its "pay_result" extra.
	    						PayPlugin.unifiedAppPay(DLwebViewActivity.this, msg);
	    						return;
	    					}
	    					// A non-zero status is reported as failure, with the same message as
	    					// the missing-app case.
	    					DLPayManager.payType="wechat_sdk";
	    					payResultCallbackTime = System.currentTimeMillis()+"";
	    					UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_FAIL, "未发现有效应用");
	    					DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
	    					AppUtil.sendData();
	    					finish();
	    				} catch (JSONException e) {
	    					e.printStackTrace();
	    					payResultCallbackTime = System.currentTimeMillis()+"";
	    					DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
	    					UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_FAIL, StringUtil.USER_PAY_FAIL);
	    					AppUtil.sendData();
	    					finish();
	    				}
	    			}
	    		}
	    	}


	    	/**
	    	 * SDK支付(alipay：支付宝  bfb：百度钱包)或网页支付(wechat：微信  QQ钱包)
	    	 * @param payWay    支付方式
	    	 * @param data      支付请求数据
	    	 */
	    	@JavascriptInterface
	    	public void startPayWay(final String payWay,final String data) {

	    		DLPayManager.payTypeCertainTime =System.currentTimeMillis()+"";
	    		 if(TextUtils.equals(payWay, alipayCode)){
					DLPayManager.payType="alipay_sdk";
	    			 // Both SDK payments report back through resulthandler rather than through the
	    			 // page.
	    			 DLAlipay alipay = new DLAlipay(DLwebViewActivity.this,resulthandler);
	    			 alipay.aliPay(data);
		    	}else if(TextUtils.equals(payWay, bfbCode)){
					DLPayManager.payType="bfb_sdk";
					DLpayBFB  bfbPay = new DLpayBFB(DLwebViewActivity.this, resulthandler);
					bfbPay.BFBPay(data);

	    		}else if(TextUtils.equals(payWay, wechatCode)||(TextUtils.equals(payWay, qqCode))){

    			// 网页支付
    			if(TextUtils.equals(payWay, wechatCode)){

					DLPayManager.payType="wechat";
    				if(!AppUtil.isWeixinAvilible(DLwebViewActivity.this)){

    					payResultCallbackTime = System.currentTimeMillis()+"";

    					UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_FAIL, "未发现有效应用");
    					DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
    					AppUtil.sendData();
    					finish();
    					return;
    				
    				}

    				
    			}else {
					if(TextUtils.equals(payWay, qqCode)){
						DLPayManager.payType="qq";
					}

				}

    			Message msg=new Message();
    			msg.obj =data;
    			handler.sendMessage(msg);

	    		}
	    	}

	    	
	    	/**
	    	 * 关闭支付界面，按取消支付回调
	    	 */
	    	@JavascriptInterface
	    	public void acfinish() {
				// Closing from the page counts as a user cancel and is reported the same way as
				// pressing back on the first page.
				payResultCallbackTime = System.currentTimeMillis()+"";
				DLPayManager.payResult = StringUtil.RESULT_PAY_CANCLE;
				UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_CANCLE, StringUtil.USER_PAY_CANCLE);
				AppUtil.sendData();
				finish();
				
	    	}
	    	
	    	/**
	    	 * 网页支付结果
	    	 * @param payState  0:不处理  2:成功  3:弹出提示  4:失败  其他:支付中
	    	 * @param msg       提示信息
	    	 */
	    	@JavascriptInterface
	    	public void callback(String payState, String msg) {
	    	
				payResultCallbackTime = System.currentTimeMillis()+"";
	    		if(!TextUtils.equals("0", payState)){
	    			// Meaning of payState: "3" only shows msg, "2" is success, "4" is failure, and
	    			// any other non-"0" value, such as "1", is reported as in progress. All three
	    			// of those close the screen.
	    			if(TextUtils.equals("3", payState)){
	    				
	    				// 桥接方法在 JavaBridge 线程上执行，对话框须在主线程上弹出
	    				runOnUiThread(new Runnable() {
	    					@Override
	    					public void run() {
	    						showDialog("", msg,"确定");
	    					}
	    				});
	    				
	    			}else if(TextUtils.equals("2", payState)){
	    				DLPayManager.payResult = StringUtil.RESULT_PAY_SUCCESS;
	    				UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_SUCCESS, StringUtil.USER_PAY_SUCCESS);
	    				AppUtil.sendData();
						finish();

	    			} else if (TextUtils.equals("4", payState)){
	    				DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
						UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_FAIL, StringUtil.USER_PAY_FAIL);
						AppUtil.sendData();
						finish();
					}else {
						DLPayManager.payResult = StringUtil.RESULT_PAY_ING;
						UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_ING, StringUtil.USER_PAY_ING);
						AppUtil.sendData();
						finish();
					}
	    		
	    		}
	    	}
	    		
	    }, "dopay");  
	    
	    webView.setWebViewClient(new WebViewClient() {

	    	@Override
	    	public boolean shouldOverrideUrlLoading(WebView view, String url) {

	    		// URLs with the weixin scheme, or containing "alipay" or "qq", are handed to other
	    		// apps. All other URLs load in place.
	    		if( url==null||url.equals("")||url.startsWith("weixin")||url.contains("alipay")||url.contains("qq")){
	    			
	    			// For these URLs the app is started without waiting for a result. If no app
	    			// can open it, failure is reported but the screen stays open.
	    			if(url.contains("alipay")||url.contains("qq")){
	    				
	    				Intent intent = new Intent();
		    			intent.setAction("android.intent.action.VIEW");
		    			Uri content_url = Uri.parse(url);
		    			intent.setData(content_url);
		    			try {
		    				startActivity(intent);
		    			} catch (ActivityNotFoundException e) {
		    				// 没有应用能打开此链接，与下面的链接一样按支付失败回调
		    				payResultCallbackTime = System.currentTimeMillis()+"";
		    				DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
		    				UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_FAIL, "应用异常");
		    				AppUtil.sendData();
		    			}
		    			
	    				// Returning true stops the WebView from loading the URL itself.
	    				return true;
	    			}
	    			try {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						Uri content_url = Uri.parse(url);
						intent.setData(content_url);
						// Request code 20 makes onActivityResult ask the page for payResult() when
						// the other app returns.
						startActivityForResult(intent, 20); 
						
					} catch (Throwable e) {
						payResultCallbackTime = System.currentTimeMillis()+"";

						DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
						UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_FAIL, "应用异常");
						AppUtil.sendData();
					}
	    			return true;
   
	    		}else {
	    			// Marks that a normal page load happened, so the next onResume asks the page
	    			// for the result once.
	    			canReq=true;
	    		}
    		
	    		return super.shouldOverrideUrlLoading(webView, url);
	    	}


	    	@Override
	    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    		super.onPageStarted(view, url, favicon);
           
	    		// The loading dialog opens at each page start and closes at each page finish.
	    		loadDialg();
	    		
	    	}


	    	@Override
	    	public void onPageFinished(WebView view, String url) {
	    		super.onPageFinished(view, url);
	    		dissDialog();
               
	    	}


	    	@Override
	    	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Cancelling stops the load whenever there is a certificate error.
				handler.cancel();
	    	}

	    
	    });
	    
		
	    webView.setWebChromeClient(new WebChromeClient() {

	    	@Override
	    	public boolean onJsAlert(WebView view, String url, String message,
	    			JsResult result) {
	    		// 不弹出提示，但须答复，页面脚本才会从 alert 往下走
	    		result.confirm();
	    		return true;
	    	}

	    });
	    
	    
	    webView.loadUrl(cashUrl+"/0");  
	    
	    setContentView(webView);   
         
    }      
	

   
	
    /**
     * Creates an indeterminate, non-cancellable dialog when none exists. Because dissDialog clears
     * the field, each page start normally builds a new one.
     */
    public void loadDialg() {

		if (loadingDialog==null) {
    		loadingDialog = ProgressDialog.show(DLwebViewActivity.this, "", "正在加载...", true, false);

		}else {
			loadingDialog.show();
		}
    }

	
    
    
  /**
   * Clearing the field after dismissing means the next loadDialg creates a fresh dialog, and
   * repeated calls are harmless.
   */
  public void dissDialog() {
		
		if(loadingDialog!=null){
			
			loadingDialog.dismiss();
			loadingDialog=null;
		}
	}

	/**
	 * The dialog cannot be cancelled by back or by touching outside it; its single button only
	 * dismisses it.
	 */
	public void showDialog(String title, String msg, String buttonText) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(buttonText,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					
					}
				});
		builder.setCancelable(false);
		builder.create().show();

	}
    
    
    
    /**
     * The Handler is created while the activity is constructed on the main thread, so messages are
     * handled there. msg.obj must hold the URL to load.
     */
    private Handler handler = new Handler(){
        
    	public void handleMessage(Message msg) {
    		
    		webView.loadUrl(msg.obj.toString());
    		
    	};
        
    };
    
    
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {

    	super.onActivityResult(requestCode, resultCode, data);
    	 // Request code 20 is only used for external app launches; every other code is read as a
    	 // plugin result.
    	 switch (requestCode) {
		case 20:

			webView.loadUrl("javascript:payResult()");
			break;

		default:
			// No result intent at all is treated as a failed payment.
			if( data == null ){
				payResultCallbackTime = System.currentTimeMillis()+"";
				DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
				UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_FAIL, StringUtil.USER_PAY_FAIL);
				AppUtil.sendData();
				finish();
				return;
			}
			// Only "success", "fail" and "cancel" (case-insensitive) are reported. Any other value
			// leaves the screen open and reports nothing.
			String str = data.getExtras().getString("pay_result");
			if( str.equalsIgnoreCase("success") ){
				payResultCallbackTime = System.currentTimeMillis()+"";
				DLPayManager.payResult = StringUtil.RESULT_PAY_SUCCESS;
				UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_SUCCESS, StringUtil.USER_PAY_SUCCESS);
				AppUtil.sendData();
				finish();
			}
			else if( str.equalsIgnoreCase("fail") ){
				payResultCallbackTime = System.currentTimeMillis()+"";
				DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
				UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_FAIL, StringUtil.USER_PAY_FAIL);
				AppUtil.sendData();
				finish();
			}
			else if( str.equalsIgnoreCase("cancel") ){
				payResultCallbackTime = System.currentTimeMillis()+"";
				DLPayManager.payResult = StringUtil.RESULT_PAY_CANCLE;
				UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_CANCLE, StringUtil.USER_PAY_CANCLE);
				AppUtil.sendData();
				finish();
			}
			break;
		}
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves through the WebView history first; only on the first page does it report a
		// cancel and close.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				payResultCallbackTime = System.currentTimeMillis()+"";
				DLPayManager.payResult = StringUtil.RESULT_PAY_CANCLE;
				UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_CANCLE, StringUtil.USER_PAY_CANCLE);
				AppUtil.sendData();
				finish();
			}

			return true;

		}
		return super.onKeyDown(keyCode, event);
	}
    
    
    /**
     * A cancel from a native SDK is passed back to the page through cancelPay() and the screen
     * stays open. Every other status code is reported and closes the screen, and codes other than
     * fail or success count as in progress.
     */
    private DLPayResulthandler resulthandler = new DLPayResulthandler() {
		@Override
		protected void dlPayresult(String statCode, String typecode) {
			
			payResultCallbackTime = System.currentTimeMillis()+"";

			if (TextUtils.equals(StringUtil.RESULT_PAY_CANCLE, statCode)) {

				webView.loadUrl("javascript:cancelPay()");
			}else {
				if (statCode.equals(StringUtil.RESULT_PAY_FAIL)) {

					DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
					UrlConstant.callback.dlPayResult(statCode, StringUtil.USER_PAY_FAIL);

				} else if(statCode.equals(StringUtil.RESULT_PAY_SUCCESS)) {
					DLPayManager.payResult = StringUtil.RESULT_PAY_SUCCESS;
					UrlConstant.callback.dlPayResult(statCode, StringUtil.USER_PAY_SUCCESS);

				}else {
					DLPayManager.payResult = StringUtil.RESULT_PAY_ING;
					UrlConstant.callback.dlPayResult(statCode, StringUtil.USER_PAY_ING);
				}

				AppUtil.sendData();
				finish();
			}
			
		}
	};


    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Dismissing here keeps the dialog from outliving its window when the activity ends while
    	// a page is still loading.
    	dissDialog();
    	// 未查完状态就离开时，放开支付中标记，下一笔同类支付才能发起，下个页面也不会去查这一笔
    	isPaying = false;
    	
    }
   @Override
   protected void onResume() {
   	super.onResume();
   	try {
			// An H5 payment is checked only while isPaying is set and prepay_id is non-empty;
			// otherwise the page may be asked for its result.
			if (isPaying && null != prepay_id && !prepay_id.equals("")) {
					new CheckOderManager().checkState(DLwebViewActivity.this,prepay_id, new CheckOderManager.QueryPayListener() {
						@Override
						public void getPayState(String result) {
							payResultCallbackTime = System.currentTimeMillis()+"";
							// Mapping of the order state: "SUCCESS" is success, "NOTPAY" is in
							// progress, "CLOSED" is cancel, and any other value is failure. Each
							// one closes the screen.
							if ("SUCCESS".equalsIgnoreCase(result)) {
								DLPayManager.payResult = StringUtil.RESULT_PAY_SUCCESS;
								UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_SUCCESS, StringUtil.USER_PAY_SUCCESS);

							} else if ("NOTPAY".equalsIgnoreCase(result)) {
								DLPayManager.payResult = StringUtil.RESULT_PAY_ING;
								UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_ING, StringUtil.USER_PAY_ING);

							} else if ("CLOSED".equalsIgnoreCase(result)) {
								DLPayManager.payResult = StringUtil.RESULT_PAY_CANCLE;
								UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_CANCLE, StringUtil.USER_PAY_CANCLE);

							} else {

								DLPayManager.payResult = StringUtil.RESULT_PAY_FAIL;
								UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_FAIL, StringUtil.USER_PAY_FAIL);
							}

							// The flag is cleared before the screen finishes, so a later payment
							// is not blocked.
							isPaying=false;
							AppUtil.sendData();
							finish();
						}
					});

			} else {
				if(canReq){

					// The flag is reset before the call so that payResult() is requested only once
					// per normal page load.
					canReq=false;
					webView.loadUrl("javascript:payResult()");
				}
			}

		 }catch (Throwable e) {

		 }


   }
    
}
