package com.aldalin.dlpaysdk.dao;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝 PayTask.pay 的返回值：resultStatus={9000};memo={...};result={...}
 */
public class PayResult {
	// a value runs to the brace that ends the string or comes before the next ";name={"
	private static final Pattern ITEM = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|$)", Pattern.DOTALL);

	/**
	 * A key that is not in the text gives null from its getter.
	 */
	private final Map<String, String> items = new HashMap<String, String>();

	/**
	 * Null input leaves the map empty. "resultStatus={9000};memo={};result={a}" gives 9000, "" and
	 * "a". A value may hold "}" unless ";name={" follows it.
	 */
	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		Matcher matcher = ITEM.matcher(rawResult);
		while (matcher.find()) {
			items.put(matcher.group(1), matcher.group(2));
		}
	}

	public String getResultStatus() {
		return items.get("resultStatus");
	}

	public String getResult() {
		return items.get("result");
	}
}
