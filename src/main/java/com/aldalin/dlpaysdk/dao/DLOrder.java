/*
 * Carries one order request as write-only fields. DLJsonHelper.toJSON turns it into JSON keyed by
 * these exact field names, so renaming a field renames the key that is sent and signed.
 * SignatureUtil.doSign covers every other non-empty field present when it runs, so all of them
 * must be set before signing.
 */
package com.aldalin.dlpaysdk.dao;

/**
 * 下单请求：由 DLPayManager 填写，签名并加密后发给支付服务器
 */
public class DLOrder {
	/**
	 * amount is a primitive int, so toJSON always writes it, 0 included, and doSign always signs
	 * it; e.g. 100 is signed as amount=100.
	 */
	private int amount;
	private String appid;
	private String body;
	private String clientIp;
	private String mchntOrderNo;
	private String notifyUrl;
	private String subject;
	private String cpChannel;
	private String description;
	private String extra;
	private String payChannelId;
	private String version;
	private String appinfo;
	/**
	 * doSign leaves this field out of the signed string, so it can hold doSign's own result
	 * without changing it.
	 */
	private String signature;

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public void setMchntOrderNo(String mchntOrderNo) {
		this.mchntOrderNo = mchntOrderNo;
	}

	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setCpChannel(String cpChannel) {
		this.cpChannel = cpChannel;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public void setPayChannelId(String payChannelId) {
		this.payChannelId = payChannelId;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setAppinfo(String appinfo) {
		this.appinfo = appinfo;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
