/*
 * Holds the logged-in user's profile as kept in a local table, with a local row id kept apart from
 * the server uid. Most fields have getter and setter pairs. Account and password can only be
 * written and email can only be read, so through this class alone email stays null.
 */
package com.albedex.apps.bean;

/**
 * Local table of the logged-in user: id is the local row key, uid the server id.
 */
public class MUserinfo {
	/**
	 * Local row key, distinct from uid, which holds the server's id for the same user.
	 */
	private int id;
	private int uid;
	private String account;
	private String password;
	private int status;
	private String phone;
	private String idCard;
	private String address;
	private String realname;
	private String nickname;
	private String email;
	/**
	 * isValidate and isEmailValidate are plain int flags; any int is accepted and this class gives
	 * no meaning to particular values.
	 */
	private int isValidate;
	private int isEmailValidate;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getUid() {
		return uid;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getIdCard() {
		return idCard;
	}
	public void setIdCard(String idCard) {
		this.idCard = idCard;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getRealname() {
		return realname;
	}
	public void setRealname(String realname) {
		this.realname = realname;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getEmail() {
		return email;
	}
	public int getIsValidate() {
		return isValidate;
	}
	public void setIsValidate(int isValidate) {
		this.isValidate = isValidate;
	}
	public int getIsEmailValidate() {
		return isEmailValidate;
	}
	public void setIsEmailValidate(int isEmailValidate) {
		this.isEmailValidate = isEmailValidate;
	}
}
