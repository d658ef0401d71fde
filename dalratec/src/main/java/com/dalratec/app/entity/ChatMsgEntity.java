/*
 * Holds one chat message for display: sender name, date, text, a voice or image file given by
 * fileName and fileDir, a type code selecting how it is drawn, and whether it was received. The
 * Bitmap and Drawable fields keep decoded images in memory with the message. The accessors only
 * read and write fields.
 */
package com.dalratec.app.entity;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * 聊天消息：msgType 0 文本、1 语音、2 图片
 */
public class ChatMsgEntity {
	private String name;
	private String date;
	private String text;
	/** 语音秒数 */
	private String time;
	private String fileName;
	private String fileDir;
	private int msgType;
	/** true 为收到的消息 */
	private boolean comMeg;
	private int senderKey;
	private boolean closePro;
	/**
	 * A decoded avatar kept in memory for as long as the message is.
	 */
	private Bitmap head;
	private Drawable smallDrawable;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public String getFileDir() { return fileDir; }
	public void setFileDir(String fileDir) { this.fileDir = fileDir; }
	public int getMsgType() { return msgType; }
	public void setMsgType(int msgType) { this.msgType = msgType; }
	public boolean isComMeg() { return comMeg; }
	public void setComMeg(boolean comMeg) { this.comMeg = comMeg; }
	public int getSenderKey() { return senderKey; }
	public void setSenderKey(int senderKey) { this.senderKey = senderKey; }
	public void setClosePro(boolean closePro) { this.closePro = closePro; }
	public Bitmap getHead() { return head; }
	public void setHead(Bitmap head) { this.head = head; }
	public Drawable getSmallDrawable() { return smallDrawable; }
	public void setSmallDrawable(Drawable smallDrawable) { this.smallDrawable = smallDrawable; }
}
