/*
 * Parses a payment result string of key={value} items joined by ; into the status, result and memo
 * fields, each left null when missing or when the input is null.
 */
package com.albedex.apps.common.alipay;

/**
 * 支付结果，解析 resultStatus={..};memo={..};result={..}
 */
public class PayResult {
	private String resultStatus;
	private String result;
	private String memo;

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		resultStatus = getValue(rawResult, "resultStatus");
		result = getValue(rawResult, "result");
		memo = getValue(rawResult, "memo");
	}

	/**
	 * 取 key={value} 中的value，各项以 }; 分隔，没有该项时为null
	 */
	private static String getValue(String raw, String key) {
		String prefix = key + "={";
		// indexOf gives -1 when the key is absent, so start becomes 0; for a key that really
		// begins at 0, startsWith tells the two cases apart.
		int start = raw.startsWith(prefix) ? 0 : raw.indexOf(";" + prefix) + 1;
		// Example: for raw resultStatus={9000};memo={};result={} and key memo, ";memo={" is found
		// at 19, start becomes 20 then 26, and "};" is also found at 26, so memo is the empty
		// string.
		if (start == 0 && !raw.startsWith(prefix)) {
			return null;
		}
		start += prefix.length();
		int end = raw.indexOf("};", start);
		if (end < 0) {
			// The last item has no "};" after it, so its value ends at the final }.
			end = raw.lastIndexOf('}');
		}
		// end is before start when no closing brace follows the value, which gives null.
		return end < start ? null : raw.substring(start, end);
	}

	@Override
	public String toString() {
		return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
