/*
 * Holds one order as shown in order lists: product id, name and image, price, time, an osn string,
 * status, customer name and phone, times, odid, unit, product detail and the last message with its
 * time. The accessors only read and write fields, and the Bitmap keeps a decoded product image in
 * memory with the order.
 */
package com.dalratec.app.entity;

import android.graphics.Bitmap;

/**
 * 订单
 */
public class OrderEntity {
	private int pid;
	/**
	 * Boxed Double that may be null; unboxing it into double throws NullPointerException.
	 */
	private Double price;
	private String proName;
	/**
	 * Kept as text and not parsed here.
	 */
	private String datetime;
	private String osn;
	private int status;
	private String uname;
	private String telephone;
	private int times;
	private int odid;
	private String unit;
	private String proDetail;
	private String lastMessage;
	private String lastMessageTime;
	/**
	 * A decoded image held for as long as the entity is.
	 */
	private Bitmap proImage;

	public int getPid() { return pid; }
	public void setPid(int pid) { this.pid = pid; }
	public Double getPrice() { return price; }
	public void setPrice(Double price) { this.price = price; }
	public String getProName() { return proName; }
	public void setProName(String proName) { this.proName = proName; }
	public String getDatetime() { return datetime; }
	public void setDatetime(String datetime) { this.datetime = datetime; }
	public String getOsn() { return osn; }
	public void setOsn(String osn) { this.osn = osn; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public void setUname(String uname) { this.uname = uname; }
	public void setTelephone(String telephone) { this.telephone = telephone; }
	public int getTimes() { return times; }
	public void setTimes(int times) { this.times = times; }
	public int getOdid() { return odid; }
	public void setOdid(int odid) { this.odid = odid; }
	public String getUnit() { return unit; }
	public void setUnit(String unit) { this.unit = unit; }
	public void setProDetail(String proDetail) { this.proDetail = proDetail; }
	public String getLastMessage() { return lastMessage; }
	public void setLastMessage(String lastMessage) { this.lastMessage = lastMessage; }
	public String getLastMessageTime() { return lastMessageTime; }
	public void setLastMessageTime(String lastMessageTime) { this.lastMessageTime = lastMessageTime; }
	public Bitmap getProImage() { return proImage; }
	public void setProImage(Bitmap proImage) { this.proImage = proImage; }
}
