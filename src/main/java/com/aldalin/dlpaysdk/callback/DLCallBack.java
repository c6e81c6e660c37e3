package com.aldalin.dlpaysdk.callback;

/**
 * Pay-method keys shared by the adapter and the handlers, plus the merchant result callback.
 */
public interface DLCallBack {
	
	 public final static String PAY_WITH_ZHIFUBAO = "alipay"; //支付宝支付
	 public final static String PAY_WITH_WEIXIN = "wechat";   //微信支付
	 public final static String PAY_WITH_BAIFUBAO = "bfb";      //百度钱包支付
	 public final static String PAY_WITH_CHONGZHIKA = "dk";   //充值卡支付
	 
	 /**
	  * The QQ and bank keys are numeric strings, unlike the word keys above.
	  */
	 public final static String PAY_WITH_QQ = "4000000001";   //QQ钱包支付
	 public final static String PAY_WITH_BANK = "5000000001";   //网银支付
     /**
      * 结果回调接口
      * status 支付状态
      * msg 提示信息
      */
    void dlPayResult(String status,String msg);
    
}
