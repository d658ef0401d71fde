/*
 * Holds the payment summary for one order: the user's uid, order number, product name and four
 * float amounts for total, paid, exempted and surplus. The amounts are stored separately; nothing
 * here computes one from the others or checks that they add up. Being floats, decimal values are
 * approximate.
 */
package com.albedex.apps.bean;

/**
 * Payment summary of an order.
 */
public class Summary {
	private int uid;
	private float totalAmount;
	private float payAmount;
	private float exemptionAmount;
	private float surplusAmount;
	private String osn;
	private String productName;

	public int getUid() {
		return uid;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	public float getTotalAmount() {
		return totalAmount;
	}
	public void setTotalAmount(float totalAmount) {
		this.totalAmount = totalAmount;
	}
	public float getPayAmount() {
		return payAmount;
	}
	public void setPayAmount(float payAmount) {
		this.payAmount = payAmount;
	}
	public float getExemptionAmount() {
		return exemptionAmount;
	}
	public void setExemptionAmount(float exemptionAmount) {
		this.exemptionAmount = exemptionAmount;
	}
	public float getSurplusAmount() {
		return surplusAmount;
	}
	public void setSurplusAmount(float surplusAmount) {
		this.surplusAmount = surplusAmount;
	}
	public String getOsn() {
		return osn;
	}
	public void setOsn(String osn) {
		this.osn = osn;
	}
	public String getProductName() {
		return productName;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
}
