/*
 * Holds the data for the product details page. It has the basic product fields and long text
 * blocks for content, appeal, classification, service form, validity, standard and flow. It also
 * carries review statistics: a total score count, a good-score figure and four separate per-score
 * counts. Each field is a plain value with accessors and no derived logic.
 */
package com.albedex.apps.bean;

/**
 * Product details page data.
 */
public class ProductDetails {
	private int pid;
	private String name;
	/**
	 * price and marketPrice are floats, so decimal amounts are approximate.
	 */
	private float price;
	private float marketPrice;
	private String unit;
	private String intro;
	private int type;
	private String content;
	private String appeal;
	/**
	 * scoreCount, goodScore and score3 through score6 are independent ints. Nothing keeps the
	 * per-score counts summing to scoreCount, so any percentage is computed by the caller, who
	 * must also handle a zero count.
	 */
	private int scoreCount;
	/**
	 * goodScore has a setter but no getter, so once set it cannot be read through this class.
	 */
	private int goodScore;
	private int score3;
	private int score4;
	private int score5;
	private int score6;
	private String classify;
	private String serviceForm;
	private String validity;
	private String serviceStandard;
	/**
	 * serviceFlow likewise can only be set here.
	 */
	private String serviceFlow;

	public int getPid() {
		return pid;
	}
	public void setPid(int pid) {
		this.pid = pid;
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
	public float getMarketPrice() {
		return marketPrice;
	}
	public void setMarketPrice(float marketPrice) {
		this.marketPrice = marketPrice;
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
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getAppeal() {
		return appeal;
	}
	public void setAppeal(String appeal) {
		this.appeal = appeal;
	}
	public int getScoreCount() {
		return scoreCount;
	}
	public void setScoreCount(int scoreCount) {
		this.scoreCount = scoreCount;
	}
	public void setGoodScore(int goodScore) {
		this.goodScore = goodScore;
	}
	public int getScore3() {
		return score3;
	}
	public void setScore3(int score3) {
		this.score3 = score3;
	}
	public int getScore4() {
		return score4;
	}
	public void setScore4(int score4) {
		this.score4 = score4;
	}
	public int getScore5() {
		return score5;
	}
	public void setScore5(int score5) {
		this.score5 = score5;
	}
	public int getScore6() {
		return score6;
	}
	public void setScore6(int score6) {
		this.score6 = score6;
	}
	public String getClassify() {
		return classify;
	}
	public void setClassify(String classify) {
		this.classify = classify;
	}
	public String getServiceForm() {
		return serviceForm;
	}
	public void setServiceForm(String serviceForm) {
		this.serviceForm = serviceForm;
	}
	public String getValidity() {
		return validity;
	}
	public void setValidity(String validity) {
		this.validity = validity;
	}
	public String getServiceStandard() {
		return serviceStandard;
	}
	public void setServiceStandard(String serviceStandard) {
		this.serviceStandard = serviceStandard;
	}
	public void setServiceFlow(String serviceFlow) {
		this.serviceFlow = serviceFlow;
	}
}
