/*
 * Holds one voucher: id, amount, status code, and use and expiration dates kept as unparsed text.
 * amount is a boxed Double and stays null until setAmount is called.
 */
package com.dalratec.app.entity;

/**
 * 代金券
 */
public class Voucher {
	private int id;
	private Double amount;
	private int status;
	private String dateUse;
	private String dateExpiration;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public Double getAmount() { return amount; }
	public void setAmount(Double amount) { this.amount = amount; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public String getDateUse() { return dateUse; }
	public void setDateUse(String dateUse) { this.dateUse = dateUse; }
	public String getDateExpiration() { return dateExpiration; }
	public void setDateExpiration(String dateExpiration) { this.dateExpiration = dateExpiration; }
}
