/*
 * One pushed message. fastjson fills the private fields straight from a JSON line, only getters
 * are exposed, and Serializable lets it travel as an Intent extra.
 */
package com.dalratec.app.cim.nio.mutual;

import java.io.Serializable;

/**
 * @description 推送消息
 */
public class Message implements Serializable {
	/**
	 * Fixed so the serialized form stays readable as long as the fields match.
	 */
	private static final long serialVersionUID = 1L;

	// 消息类型: 0 文本, 1 语音, 2 图片, 999 被迫下线
	private String type;
	private String sender;
	private String content;
	private String file;
	private String fileDir;
	// 订单id, 0 为导购咨询
	private int odid;
	/**
	 * Passed to the notification's setWhen, which reads it as milliseconds.
	 */
	private long timestamp;

	public String getType() {
		return type;
	}

	public String getSender() {
		return sender;
	}

	public String getContent() {
		return content;
	}

	public String getFile() {
		return file;
	}

	public String getFileDir() {
		return fileDir;
	}

	public int getOdid() {
		return odid;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
