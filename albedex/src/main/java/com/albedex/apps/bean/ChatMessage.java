/*
 * Holds one chat message for display, in one of two shapes that match the two constructors: text
 * content as a SpannableString, or a file path with a duration in seconds. Timestamp, sender id
 * and whether the message was received are filled in afterwards through setters.
 */
package com.albedex.apps.bean;

import android.text.SpannableString;

/**
 * 一条聊天消息。messageType: 0文字 1语音 2图片；source为true表示收到的消息
 */
public class ChatMessage {
	private SpannableString content;
	private String timestamp;
	private int sendId;
	private String filePath;
	private int messageType;
	private boolean source;
	private float seconds;

	public ChatMessage() {
	}

	public ChatMessage(CharSequence content, int messageType) {
		this.content = new SpannableString(content);
		this.messageType = messageType;
	}

	public ChatMessage(float seconds, String filePath, int messageType) {
		// Content stays null on this path, so code that reads getContent must allow a null for
		// messages built this way.
		this.seconds = seconds;
		this.filePath = filePath;
		this.messageType = messageType;
	}

	public SpannableString getContent() {
		return content;
	}
	public void setContent(SpannableString content) {
		this.content = content;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public void setSendId(int sendId) {
		this.sendId = sendId;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public int getMessageType() {
		return messageType;
	}
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}
	public boolean isSource() {
		return source;
	}
	public void setSource(boolean source) {
		this.source = source;
	}
	public float getSeconds() {
		return seconds;
	}
}
