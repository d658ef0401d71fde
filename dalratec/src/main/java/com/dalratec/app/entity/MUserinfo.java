/*
 * Holds a locally saved login account, with fields for the id, account, password and status
 * columns of the muserinfo table.
 */
package com.dalratec.app.entity;

/**
 * 登录用户（本地保存的帐号）
 */
public class MUserinfo {
	/**
	 * Boxed, so it is null until setId is called; the setter itself takes int.
	 */
	private Integer id;
	private String account;
	private String password;
	private int status;

	public Integer getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getAccount() { return account; }
	public void setAccount(String account) { this.account = account; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
}
