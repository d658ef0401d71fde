/*
 * Serializable holder for the order being confirmed: product id, type, count, name, price figures,
 * and the member's details in the nested Mbi. Nothing is computed here; subtotal, discount and the
 * other amounts are stored exactly as set. Because Mbi is an inner class, each Mbi keeps a
 * reference to the ConfirmOrder that created it, is made with order.new Mbi(), and is serialized
 * together with that order.
 */
package com.dalratec.app.entity;

import java.io.Serializable;

/**
 * 确认订单（激活中的订单）
 */
public class ConfirmOrder implements Serializable {
	/**
	 * A fixed version id; serialized data stays readable only while it is unchanged.
	 */
	private static final long serialVersionUID = 1L;
	private int pid;
	private int productType;
	private int productCount;
	private String productName;
	private double price;
	private double discount;
	/**
	 * Stored as given; it is not derived here from price, count or discount.
	 */
	private double subtotal;
	private double jgv;
	private double prefer;
	/**
	 * Null until setMbi is called.
	 */
	private Mbi mbi;

	public int getPid() { return pid; }
	public void setPid(int pid) { this.pid = pid; }
	public int getProductType() { return productType; }
	public void setProductType(int productType) { this.productType = productType; }
	public int getProductCount() { return productCount; }
	public void setProductCount(int productCount) { this.productCount = productCount; }
	public String getProductName() { return productName; }
	public void setProductName(String productName) { this.productName = productName; }
	public double getPrice() { return price; }
	public void setPrice(double price) { this.price = price; }
	public double getDiscount() { return discount; }
	public void setDiscount(double discount) { this.discount = discount; }
	public double getSubtotal() { return subtotal; }
	public void setSubtotal(double subtotal) { this.subtotal = subtotal; }
	public double getJgv() { return jgv; }
	public void setJgv(double jgv) { this.jgv = jgv; }
	public double getPrefer() { return prefer; }
	public void setPrefer(double prefer) { this.prefer = prefer; }
	public Mbi getMbi() { return mbi; }
	public void setMbi(Mbi mbi) { this.mbi = mbi; }

	/**
	 * 会员基本信息：姓名（企业名称）、证件号、地址、电话
	 */
	public class Mbi implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Every field starts as "", so getters return empty text rather than null unless null is
		 * set explicitly.
		 */
		private String name = "";
		private String identification = "";
		private String address = "";
		private String telephone = "";

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getIdentification() { return identification; }
		public void setIdentification(String identification) { this.identification = identification; }
		public String getAddress() { return address; }
		public void setAddress(String address) { this.address = address; }
		public String getTelephone() { return telephone; }
		public void setTelephone(String telephone) { this.telephone = telephone; }
	}
}
