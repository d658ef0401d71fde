/*
 * Holds a server result as two strings, so callers compare status as text, not as a number.
 */
package com.dalratec.app.entity;

/**
 * 服务器返回结果 result{status,desc}
 */
public class ResultVO {
	private String status;
	private String desc;

	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; }
}
