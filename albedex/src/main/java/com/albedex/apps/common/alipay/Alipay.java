/*
 * Builds the Alipay mobile payment order string from the trade number, subject, body and price,
 * with empty partner and seller fields and the notify URL from ServiceURL.
 */
package com.albedex.apps.common.alipay;

import com.albedex.apps.common.ServiceURL;

/**
 * 支付宝订单信息。商户号与私钥不随应用发布，订单不签名。
 */
public class Alipay {

	// 合作者身份ID与收款账号：未配置
	private static final String PARTNER = "";
	private static final String SELLER = "";

	/**
	 * 创建订单信息
	 */
	public String getOrderInfo(String outTradeNo, String subject, String body, String price) {
		// Each value goes inside double quotes unescaped, so inputs must not contain a double
		// quote or &.
		return "partner=\"" + PARTNER + "\""
				+ "&seller_id=\"" + SELLER + "\""
				+ "&out_trade_no=\"" + outTradeNo + "\""
				+ "&subject=\"" + subject + "\""
				+ "&body=\"" + body + "\""
				+ "&total_fee=\"" + price + "\""
				+ "&notify_url=\"" + ServiceURL.ALIPAY_ASY + "\""
				+ "&service=\"mobile.securitypay.pay\""
				+ "&payment_type=\"1\""
				+ "&_input_charset=\"utf-8\""
				+ "&it_b_pay=\"30m\"";
	}

	/**
	 * 签名：没有商户私钥，返回空签名
	 */
	public String sign(String content) {
		return "";
	}

	public String getSignType() {
		// Only the sign_type field text; the signature value itself comes from sign().
		return "sign_type=\"RSA\"";
	}
}
