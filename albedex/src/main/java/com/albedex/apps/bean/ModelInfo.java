/*
 * Plain data holder for an item with an id, a price, a current price and a description. The two
 * prices are stored separately and are never derived from each other.
 */
package com.albedex.apps.bean;

public class ModelInfo {
	private int id;
	private float price;
	private float curPrice;
	private String describion;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public float getCurPrice() {
		return curPrice;
	}
	public void setCurPrice(float curPrice) {
		this.curPrice = curPrice;
	}
	public String getDescribion() {
		return describion;
	}
	public void setDescribion(String describion) {
		this.describion = describion;
	}
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	
}
