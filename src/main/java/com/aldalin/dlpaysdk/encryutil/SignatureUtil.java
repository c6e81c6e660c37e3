/*
 * Signs a DLOrder with the merchant's app key, reading the order through DLJsonHelper.toJSON. The
 * signed names are therefore the order's non-null, non-empty fields, and the key is always
 * appended last.
 */
package com.aldalin.dlpaysdk.encryutil;

import com.aldalin.dlpaysdk.adapter.DLJsonHelper;
import com.aldalin.dlpaysdk.dao.DLOrder;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SignatureUtil {

	/**
	 * 订单签名：除 signature 外的非空字段按名称排序，拼成 name=value&...&key=appkey，取 MD5 小写十六进制
	 */
	public static String doSign(String appkey, DLOrder order) throws Exception {
		JSONObject json = DLJsonHelper.toJSON(order);
		List<String> names = new ArrayList<String>();
		for (Iterator<String> it = json.keys(); it.hasNext();) {
			String name = it.next();
			// getString turns numbers into text, so amount joins as "100". Empty strings are
			// dropped just as null ones are, so extra="" never appears in the signed text.
			if (!name.equals("signature") && json.getString(name).length() > 0) {
				names.add(name);
			}
		}
		// Sorting gives a fixed order, because JSONObject keys come back in no set order; e.g.
		// amount, appid and subject give amount=100&appid=A&subject=coins&key=K.
		Collections.sort(names);
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			sb.append(name).append('=').append(json.getString(name)).append('&');
		}
		sb.append("key=").append(appkey);

		byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("utf-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// The & 0xff maps each byte to 0-255, so -1 prints as ff, and %02x pads 10 to 0a,
			// which gives 32 hex characters in all.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
