/*
 * Holds one row shown in the order, consume and recharge lists. Fields cover ids, order number,
 * product name, price, unit and intro, three lifecycle dates, a status and a times counter. A
 * preview of the latest chat message follows, with its time, a show flag and a message count. All
 * of them are plain values behind accessor pairs, with no checks or derived values.
 */
package com.albedex.apps.bean;

/**
 * One order row of the order, consume and recharge lists.
 */
public class OrderInfoBean {
	private int pid;
	private int odid;
	private String osn;
	private String productName;
	/**
	 * Price is a float, so decimal amounts such as 0.1 are stored inexactly, and sums of many
	 * prices can drift by small rounding errors.
	 */
	private float price;
	/**
	 * The payment, creation and finish dates are unparsed strings that stay null until set; any
	 * formatting or ordering of them is left to the caller.
	 */
	private String datePayment;
	private String dateCreate;
	private String dateFinished;
	private String introduction;
	private String unit;
	private int status;
	/**
	 * times is a plain int counter; nothing here bounds it or ties it to status.
	 */
	private int times;
	private String lastMessage;
	private String lastMessageTime;
	private boolean isShowMessage;
	private int messgeCount;

	public int getPid() {
		return pid;
	}
	public void setPid(int pid) {
		this.pid = pid;
	}
	public int getOdid() {
		return odid;
	}
	public void setOdid(int odid) {
		this.odid = odid;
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
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	public String getDatePayment() {
		return datePayment;
	}
	public void setDatePayment(String datePayment) {
		this.datePayment = datePayment;
	}
	public String getDateCreate() {
		return dateCreate;
	}
	public void setDateCreate(String dateCreate) {
		this.dateCreate = dateCreate;
	}
	public String getDateFinished() {
		return dateFinished;
	}
	public void setDateFinished(String dateFinished) {
		this.dateFinished = dateFinished;
	}
	public String getIntroduction() {
		return introduction;
	}
	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getTimes() {
		return times;
	}
	public void setTimes(int times) {
		this.times = times;
	}
	public String getLastMessage() {
		return lastMessage;
	}
	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}
	public String getLastMessageTime() {
		return lastMessageTime;
	}
	public void setLastMessageTime(String lastMessageTime) {
		this.lastMessageTime = lastMessageTime;
	}
	public boolean isShowMessage() {
		return isShowMessage;
	}
	public void setIsShowMessage(boolean isShowMessage) {
		this.isShowMessage = isShowMessage;
	}
	public int getMessgeCount() {
		return messgeCount;
	}
	public void setMessgeCount(int messgeCount) {
		this.messgeCount = messgeCount;
	}
}
