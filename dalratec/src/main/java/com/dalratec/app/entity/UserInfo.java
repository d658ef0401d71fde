/*
 * Serializable user profile: ids, names, address, phone, a validation flag and money figures. The
 * numeric types differ: rechargeAmount is a primitive double that defaults to 0, while
 * consumeAmount and balance are boxed Floats that stay null until set. Callers that unbox those
 * two must handle null.
 */
package com.dalratec.app.entity;

import java.io.Serializable;

/**
 * 用户资料
 */
public class UserInfo implements Serializable {
	/**
	 * A fixed version id; serialized data stays readable only while it is unchanged.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Boxed, so null until set.
	 */
	private Integer uid;
	private String account;
	private String nickname;
	private String realname;
	private String address;
	private String phone;
	private int isValidate;
	/**
	 * A primitive, so an unset recharge reads as 0.0 rather than null.
	 */
	private double rechargeAmount;
	private Float consumeAmount;
	/**
	 * Null until set; unboxing it into float throws NullPointerException.
	 */
	private Float balance;
	private int voucherCount;

	public Integer getUid() { return uid; }
	public void setUid(Integer uid) { this.uid = uid; }
	public String getAccount() { return account; }
	public void setAccount(String account) { this.account = account; }
	public String getNickname() { return nickname; }
	public void setNickname(String nickname) { this.nickname = nickname; }
	public String getRealname() { return realname; }
	public void setRealname(String realname) { this.realname = realname; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public int getIsValidate() { return isValidate; }
	public void setIsValidate(int isValidate) { this.isValidate = isValidate; }
	public double getRechargeAmount() { return rechargeAmount; }
	public void setRechargeAmount(double rechargeAmount) { this.rechargeAmount = rechargeAmount; }
	public Float getConsumeAmount() { return consumeAmount; }
	public void setConsumeAmount(Float consumeAmount) { this.consumeAmount = consumeAmount; }
	public Float getBalance() { return balance; }
	public void setBalance(Float balance) { this.balance = balance; }
	public int getVoucherCount() { return voucherCount; }
	public void setVoucherCount(int voucherCount) { this.voucherCount = voucherCount; }
}
