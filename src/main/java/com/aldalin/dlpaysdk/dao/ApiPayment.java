/*
 * Holds the channel payment data the pay server returns. It has no setters, so its values can come
 * in only by reflection, such as DLJsonHelper.toJavaBean matching JSON keys to these exact field
 * names.
 */
package com.aldalin.dlpaysdk.dao;

/**
 * 支付服务器返回的渠道支付数据
 */
public class ApiPayment {
	private String payChannelId;
	private String extra;
	private String orderNo;
	private String channelId;
	private String resultType;
	private String appId;

	public String getPayChannelId() {
		return payChannelId;
	}

	public String getExtra() {
		return extra;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public String getChannelId() {
		return channelId;
	}

	public String getResultType() {
		return resultType;
	}

	public String getAppId() {
		return appId;
	}
}
