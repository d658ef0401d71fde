/*
 * Holds one recharge order: the user's uid, a float amount, descriptive content and the order
 * number osn, each set and read through plain accessors with no checks.
 */
package com.albedex.apps.bean;

/**
 * A recharge order.
 */
public class Recharge {
	private int uid;
	private float amount;
	private String content;
	private String osn;

	public int getUid() {
		return uid;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	public float getAmount() {
		return amount;
	}
	public void setAmount(float amount) {
		this.amount = amount;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getOsn() {
		return osn;
	}
	public void setOsn(String osn) {
		this.osn = osn;
	}
}
