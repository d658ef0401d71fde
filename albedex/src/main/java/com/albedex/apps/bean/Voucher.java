/*
 * Holds one voucher: an id, a double amount, an int status code, and the use and expiration dates
 * as strings.
 */
package com.albedex.apps.bean;

/**
 * A voucher; status 0 unused, 1 used, 2 expired.
 */
public class Voucher {
	private int id;
	private double amount;
	/**
	 * Any int is accepted; nothing limits it to the three listed codes or ties it to dateUse.
	 */
	private int status;
	private String dateUse;
	private String dateExpiration;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public double getAmount() {
		return amount;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getDateUse() {
		return dateUse;
	}
	public void setDateUse(String dateUse) {
		this.dateUse = dateUse;
	}
	public String getDateExpiration() {
		return dateExpiration;
	}
	public void setDateExpiration(String dateExpiration) {
		this.dateExpiration = dateExpiration;
	}
}
