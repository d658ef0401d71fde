/*
 * Carries one product review as plain strings: the review text, its creation date as unparsed
 * text, and the reviewer's user name.
 */
package com.albedex.apps.bean;

/**
 * One product review.
 */
public class Evaluate {
	private String content;
	private String dateCreat;
	private String username;

	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getDateCreat() {
		return dateCreat;
	}
	public void setDateCreat(String dateCreat) {
		this.dateCreat = dateCreat;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
}
