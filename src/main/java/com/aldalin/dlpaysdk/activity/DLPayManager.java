/*
 * Runs one payment request from a host Activity. A singleton keeps the Activity and app ID, builds
 * a DLOrder from the caller's fields, and either signs it or takes a ready signature. It then
 * RSA-encrypts the order's JSON with the server public key, Base64-encodes it and posts it through
 * an HttpsHandler. The handler closes the progress dialog and then opens DLwebViewActivity with a
 * URL, or parses a JSON reply into ApiPayment and opens NoViewActivity with its fields. Static
 * fields hold the order number, times, style and result for statistics, and UrlConstant.callback
 * keeps the caller's callback so isPaySuccess can report later.
 */
package com.aldalin.dlpaysdk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.aldalin.dlpaysdk.adapter.DLJsonHelper;
import com.aldalin.dlpaysdk.callback.DLCallBack;
import com.aldalin.dlpaysdk.dao.ApiPayment;
import com.aldalin.dlpaysdk.dao.DLOrder;
import com.aldalin.dlpaysdk.encryutil.RSAUtil;
import com.aldalin.dlpaysdk.encryutil.SignatureUtil;
import com.aldalin.dlpaysdk.encryutil.StringUtil;
import com.aldalin.dlpaysdk.javabase64.Base64Utils;
import com.aldalin.dlpaysdk.net.HttpsHandler;
import com.aldalin.dlpaysdk.net.UrlConstant;
import com.aldalin.dlpaysdk.util.AppUtil;

/**
 * All state except the dialog and handler is static, so each getInstance call changes the context
 * and app ID seen by every later request.
 */
public class DLPayManager {
	private static DLPayManager manager;
	private static Activity mContext;
	private static DLOrder orderInfo = null;// 订单实体类

	private static String style = null;// 支付风格
	public static String version = "android_v1_0_13"; // 版本号
	private static String appID = "";
	
	/**
	 * Set at the start of every request to the current time in milliseconds, written as a decimal
	 * string.
	 */
	private static String payStartTime;
    public static String getPayStartTime() {
		return payStartTime;
	}

    //////////////下面这些字段都是给数据统计回调的参数
    private static String mchntOrderNo = null;
    /**
     * True while a request is being started; onHttpSuccesses sets it to false once a JSON reply
     * has been parsed.
     */
    private static boolean payInitType = true;
    public static String getMchntOrderNo() {
		return mchntOrderNo;
	}

    
	public static boolean isPayInitType() {
		return payInitType;
	}

	public static String payType  = null;// 支付类型
	public static String getPayType() {
		return payType;
	}

    /**
     * Written only by the overloads that take a payStyle, just before they delegate.
     */
    public static String payTypeCertainTime = null;// 支付方式选取的时间戳
    public static String getPayTypeCertainTime() {
		return payTypeCertainTime;
	}

	public static String payResult = null;// 本次支付结果
    public static String getPayResult() {
		return payResult;
	}

	public static String getAppID() {
		return appID;
	}

	public static Activity getmContext() {
		return mContext;
	}
    
    //////////////////////上面这些字段都是统计信息的参数

    protected ProgressDialog loadingDialog; // 加载等待框

    /**
     * 初始化内容
     * @param context
     *            发起支付的Activity
     * @param appid
     *            应用ID
     * @return 单例管理对象
     */
	public static DLPayManager getInstance(Activity context, String appid) {
		// The object is created once and then reused, but appID and mContext are still overwritten
		// on every call, so the most recent Activity is the one used for dialogs and new screens.
		if (manager == null) {
			manager = new DLPayManager();
		}
		appID = appid;
		mContext = context;
		
		AppUtil.catchError(context);

		return manager;
	}
	
	/**
	 * 
	 * @param appkey
	 *            应用签名密匙
	 * @param subject
	 *            支付主题
	 * @param amount
	 *            支付金额
	 * @param body
	 *            支付描述
	 * @param mchntOrderNos
	 *            订单号
	 * @param notifyUrl
	 *            支付结果回调地址
	 * @param cpChannel
	 *            第三方渠道信息
	 * @param description
	 *            额外参数
	 * @param extra
	 *            额外参数
	 * @param callback
	 *            支付结果回调
	 */
	public void startDLPaysdk(String appkey, String subject, int amount,
			String body, String mchntOrderNos, String notifyUrl,
			String cpChannel, String description, String extra,
			DLCallBack callback) {
        try {
			// Milliseconds since the epoch stored as a string, read back through getPayStartTime.
			payStartTime = System.currentTimeMillis() + "";
			mchntOrderNo = mchntOrderNos;
        	AppUtil.LOG_DEBUG("得到订单号："+mchntOrderNo+"时间："+payStartTime);
        	
			payInitType = true;
			orderInfo = new DLOrder();
			orderInfo.setAmount(amount);
			orderInfo.setAppid(appID);
			orderInfo.setBody(body);
			orderInfo.setClientIp(AppUtil.getLocalIpAddress());
			orderInfo.setMchntOrderNo(mchntOrderNo);
			orderInfo.setNotifyUrl(notifyUrl);
			orderInfo.setSubject(subject);
			orderInfo.setCpChannel(cpChannel);

			orderInfo.setDescription(description);
			orderInfo.setExtra(extra);
			
			// The style comes from a payStyle overload; clearing it at once keeps a later call
			// without a style from reusing the old value.
			orderInfo.setPayChannelId(style);
			style = null; 
	    	
			orderInfo.setVersion(version);
			
			// 对应用的相关信息进行统计
			orderInfo.setAppinfo(AppUtil.getAppName(mContext)+"|"+AppUtil.getPkgName(mContext));
			
			// 签名
			orderInfo.setSignature(SignatureUtil.doSign(appkey, orderInfo));
			
			showDialg();// 显示加载等待栏
			
			// Stored globally before the check so the handler callbacks and isPaySuccess can reach
			// it; each new request replaces the previous callback.
			UrlConstant.callback = callback; // 交易和回调方法进行逻辑捆绑
			// When the callback is null the request stops here: the dialog is closed and no
			// network call is made.
			if (orderInfo == null || callback == null) {
				if (UrlConstant.callback != null) {
					UrlConstant.callback.dlPayResult("-1", "参数不完整");
				}
				dissDialog();
				return;
			}
			
			// 网络请求获取交易流水号
			net(orderInfo);
		} catch (Throwable t) {
			// Any Throwable from building, signing or showing the dialog closes the dialog and
			// reports "-1" to the callback passed in, not the stored one.
			t.printStackTrace();
			dissDialog();
			if (callback != null) {
				callback.dlPayResult("-1", "请求失败");
			}
		}
	}
	
	/**
	 * Every callback here closes the dialog first; the error and failure paths report "-1" with a
	 * message through UrlConstant.callback, which must already have been set by a start method.
	 */
	private HttpsHandler managerHandler = new HttpsHandler() {
		
		@Override
		public void onHttpStart(Message msg) {
			super.onHttpStart(msg);
		}
		
		@Override
		public void onHttpError(Message msg) {
			super.onHttpError(msg);
			dissDialog();
			UrlConstant.callback.dlPayResult("-1", "网络访问错误");
		}
		
		@Override
		public void onHttpFailure(Message msg) {
			super.onHttpFailure(msg);
			dissDialog();
			UrlConstant.callback.dlPayResult("-1", "请求失败");
		}
		
		// h5支付
		@Override
		public void onHttpSuccess(Message msg) {
			super.onHttpSuccess(msg);
			dissDialog();
			
			// The web flow puts cashUrl inside a nested Bundle stored under the key "bundle",
			// which is the layout DLwebViewActivity is handed.
			Intent topay = new Intent(mContext,
					DLwebViewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("cashUrl", getUrls());
			topay.putExtra("bundle", bundle);
			mContext.startActivity(topay);
		}

		// 非h5支付，服务器返回数据为json串
		@Override
		public void onHttpSuccesses(Message msg) {
			super.onHttpSuccesses(msg);
			dissDialog();
			
			// json请求返回数据解析
			ApiPayment api = new ApiPayment();
			// The reply text in msg.obj is mapped onto a new ApiPayment, and its fields are copied
			// one by one into the bundle for NoViewActivity.
			ApiPayment ment = DLJsonHelper.toJavaBean(api,
					msg.obj.toString());
			
			payInitType = false;
			Intent topay = new Intent(mContext, NoViewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("payChannelId", ment.getPayChannelId());
			bundle.putString("extra", ment.getExtra());
			bundle.putString("orderNo", ment.getOrderNo());
			bundle.putString("channelId", ment.getChannelId());
			bundle.putString("resultType", ment.getResultType());
			bundle.putString("appId", ment.getAppId());
			topay.putExtra("bundle", bundle);
			mContext.startActivity(topay);
		}

	};
	
	/**
	 * 
	 * @param appkey
	 *            应用签名密匙
	 * @param subject
	 *            支付主题
	 * @param amount
	 *            支付金额
	 * @param body
	 *            支付描述
	 * @param mchntOrderNo
	 *            订单号
	 * @param notifyUrl
	 *            支付结果回调地址
	 * @param cpChannel
	 *            第三方渠道信息
	 * @param description
	 *            额外参数
	 * @param extra
	 *            额外参数
	 * @param payStyle
	 *            支付风格
	 * @param callback
	 *            支付结果回调
	 */
	public void startDLPaysdk(String appkey, String subject, int amount,
			String body, String mchntOrderNo, String notifyUrl,
			String cpChannel, String description, String extra, String payStyle,
			DLCallBack callback) {
		// The style and selection time must be set before delegating, because the base overload
		// reads style and then clears it.
		style = payStyle;
		payTypeCertainTime = System.currentTimeMillis() + "";
		this.startDLPaysdk(appkey, subject, amount, body, mchntOrderNo,
				notifyUrl, cpChannel, description, extra, callback);
	}

	/**
	 * 交易网络请求
	 * @param orderinfo 订单实体类
	 */
	private void net(DLOrder orderinfo) {
		// If encryption throws, postStr stays empty and that empty string is still posted.
		String postStr = "";
		try {
			// The order becomes JSON, then UTF-8 bytes, is encrypted with UrlConstant.PUBLIC_KEY,
			// and the cipher bytes are Base64-encoded for the request body.
			postStr = Base64Utils.encode(RSAUtil.encryptByPublicKey(
					DLJsonHelper.toJSON(orderinfo).toString().getBytes("utf-8"),
					UrlConstant.PUBLIC_KEY));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The handler receives the loading dialog as well as the Activity, along with the
		// encrypted body.
		managerHandler.getHttpsResponse(mContext, UrlConstant.MOBILE_ORDERPAY, postStr, false,
				loadingDialog);
	}
	
	/**
	 * 
	 * @param appSign
	 *            应用签名
	 * @param ip
	 *            输入请求ip
	 * @param subject
	 *            支付主题
	 * @param amount
	 *            支付金额
	 * @param body
	 *            支付描述
	 * @param mchntOrderNos
	 *            订单号
	 * @param notifyUrl
	 *            支付结果回调地址
	 * @param cpChannel
	 *            第三方渠道信息
	 * @param description
	 *            额外参数
	 * @param extra
	 *            额外参数
	 * @param appInfo
	 *            应用信息
	 * @param callback
	 *            支付结果回调
	 */
	private void startDLPaysdkWithSignMethod(String appSign, String ip, String subject,
			int amount, String body, String mchntOrderNos, String notifyUrl,
			String cpChannel, String description, String extra, String appInfo,
			DLCallBack callback) {
        // This matches startDLPaysdk, except that the caller supplies the signature, client IP and
        // app info, so no signing or local lookup takes place.
        try {
			payStartTime = System.currentTimeMillis() + "";
			mchntOrderNo = mchntOrderNos;
			
			payInitType = true;
			orderInfo = new DLOrder();
			orderInfo.setAmount(amount);
			orderInfo.setAppid(appID);
			orderInfo.setBody(body);
			orderInfo.setClientIp(ip);
			orderInfo.setMchntOrderNo(mchntOrderNo);
			orderInfo.setNotifyUrl(notifyUrl);
			orderInfo.setSubject(subject);
			orderInfo.setCpChannel(cpChannel);
			
			orderInfo.setDescription(description);
			orderInfo.setExtra(extra);
			
			orderInfo.setPayChannelId(style);
			style = null; 
	    	
			orderInfo.setVersion(version);
			
			// 对应用的相关信息进行统计
			orderInfo.setAppinfo(appInfo);
			
			// 签名
			orderInfo.setSignature(appSign);
			
			showDialg();// 显示加载等待栏
			
			UrlConstant.callback = callback; // 交易和回调方法进行逻辑捆绑
			if (orderInfo == null || callback == null) {
				if (UrlConstant.callback != null) {
					UrlConstant.callback.dlPayResult("-1", "参数不完整");
				}
				dissDialog();
				return;
			}
			
			// 网络请求获取交易流水号
			net(orderInfo);
		} catch (Throwable t) {
			t.printStackTrace();
			dissDialog();
			if (callback != null) {
				callback.dlPayResult("-1", "请求失败");
			}
		}
	}

	/**
	 * @param appSign
	 *            应用签名
	 * @param ip
	 *            输入请求ip
	 * @param subject
	 *            支付主题
	 * @param amount
	 *            支付金额
	 * @param body
	 *            支付描述
	 * @param mchntOrderNo
	 *            订单号
	 * @param notifyUrl
	 *            支付结果回调地址
	 * @param cpChannel 第三方渠道信息
	 * @param description
	 *            额外参数
	 * @param extra
	 *            额外参数
	 * @param payStyle
	 *            支付风格
	 * @param callback
	 *            支付结果回调
	 */
	public void startDLPaysdkWithSign(String appSign, String ip, String subject,
			int amount, String body, String mchntOrderNo, String notifyUrl,
			String cpChannel, String description, String extra,
			String payStyle, DLCallBack callback) {
		
		style = payStyle;
		payTypeCertainTime = System.currentTimeMillis() + "";
		// An empty string is passed as the app info, so the order carries no app name or package.
		this.startDLPaysdkWithSignMethod(appSign, ip, subject, amount, body, mchntOrderNo,
				notifyUrl, cpChannel, description, extra, "", callback);
	}
	

	/**
	 * 此方法是给渠道多个包名使用的
	 * @param appSign
	 *            应用签名
	 * @param ip
	 *            输入请求ip
	 * @param subject
	 *            支付主题
	 * @param amount
	 *            支付金额
	 * @param body
	 *            支付描述
	 * @param mchntOrderNo
	 *            订单号
	 * @param notifyUrl
	 *            支付结果回调地址
	 * @param cpChannel 第三方渠道信息
	 * @param description
	 *            额外参数
	 * @param extra
	 *            额外参数
	 * @param payStyle
	 *            支付风格
	 * @param appInfo
	 *            应用信息
	 * @param callback
	 *            支付结果回调
	 */
	public void startDLPaysdkWithSignForMorePkg(String appSign, String ip, String subject,
			int amount, String body, String mchntOrderNo, String notifyUrl,
			String cpChannel, String description, String extra,
			String payStyle, String appInfo, DLCallBack callback) {
		
		style = payStyle;
		payTypeCertainTime = System.currentTimeMillis() + "";
		this.startDLPaysdkWithSignMethod(appSign, ip, subject, amount, body, mchntOrderNo,
				notifyUrl, cpChannel, description, extra, appInfo, callback);
	}

	
	/**
	 * 网络请求加载等待
	 */
    private void showDialg() {
    	// When a dialog already exists it is shown again; otherwise a new one is created that
    	// cannot be cancelled by the user (last argument false).
    	if (loadingDialog == null) {
    		loadingDialog = ProgressDialog.show(mContext,
				"", "正在启动云支付...", true, false);
		} else {
			loadingDialog.show();
		}
	}

    /**
     * 隐藏网络请求等待框
     */
    private void dissDialog() {
    	if(loadingDialog!=null){
    		loadingDialog.dismiss();// 隐藏
    		// Setting it to null makes the next showDialg build a new dialog bound to the current
    		// mContext.
    		loadingDialog = null;
    	}
	}

    public static void isDebugOn(boolean on) {
    	// Sets a global flag on UrlConstant that switches debug mode for the SDK.
    	UrlConstant.isDebug = on;
		
	}
    
    // 控制支付结果
	public static void isPaySuccess(boolean yes){
		// Both branches stamp the callback time, notify the stored callback, record payResult and
		// send statistics. On success both pay Activities are finished if present; on failure only
		// NoViewActivity is finished, and the web view stays open.
		if(yes){
			DLwebViewActivity.payResultCallbackTime = System.currentTimeMillis()+"";
			// This throws a NullPointerException if no start method has stored a callback yet.
			UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_SUCCESS, StringUtil.USER_PAY_SUCCESS);
			
			payResult = StringUtil.RESULT_PAY_SUCCESS;
			AppUtil.sendData();
			
			if(DLwebViewActivity.getDlv()!=null){
				DLwebViewActivity.getDlv().finish();
			}
			
			if(NoViewActivity.getNv()!=null){
				NoViewActivity.getNv().finish();
			}
		}else{
			DLwebViewActivity.payResultCallbackTime = System.currentTimeMillis()+"";
			UrlConstant.callback.dlPayResult(StringUtil.RESULT_PAY_FAIL, StringUtil.USER_PAY_FAIL);
			
			payResult = StringUtil.RESULT_PAY_FAIL;
			AppUtil.sendData();
			
			if(NoViewActivity.getNv()!=null){
				NoViewActivity.getNv().finish();
			}
		}
	}
}
