/*
 * Holds one product as stored locally: a local row id alongside the server pid, a type code, name,
 * unit, short intro, and two float prices. Only accessors; nothing relates price to marketPrice.
 */
package com.albedex.apps.bean;

/**
 * Local table of products: id is the local row key, pid the server id.
 */
public class Product {
	private int id;
	private int pid;
	private int type;
	private String name;
	/**
	 * Both prices are floats, so decimal amounts are held approximately.
	 */
	private float price;
	private String unit;
	private String intro;
	private float marketPrice;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getPid() {
		return pid;
	}
	public void setPid(int pid) {
		this.pid = pid;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public String getIntro() {
		return intro;
	}
	public void setIntro(String intro) {
		this.intro = intro;
	}
	public float getMarketPrice() {
		return marketPrice;
	}
	public void setMarketPrice(float marketPrice) {
		this.marketPrice = marketPrice;
	}
}
