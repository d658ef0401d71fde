/*
 * Holds one order attachment as listed: id, name, size as text, suffix, an exist flag and an
 * isAdopt value. The accessors only read and write fields.
 */
package com.dalratec.app.entity;

/**
 * 订单附件
 */
public class FileEntity {
	private int id;
	private String fileName;
	/**
	 * Size is kept as text, so comparing or summing sizes needs parsing.
	 */
	private String fileSize;
	private String suffix;
	private boolean exist;
	/**
	 * Boxed, and null until setIsAdopt is called; the setter takes int, and unboxing a null result
	 * into int throws NullPointerException.
	 */
	private Integer isAdopt;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public String getFileSize() { return fileSize; }
	public void setFileSize(String fileSize) { this.fileSize = fileSize; }
	public String getSuffix() { return suffix; }
	public void setSuffix(String suffix) { this.suffix = suffix; }
	public boolean isExist() { return exist; }
	public void setExist(boolean exist) { this.exist = exist; }
	public Integer getIsAdopt() { return isAdopt; }
	public void setIsAdopt(int isAdopt) { this.isAdopt = isAdopt; }
}
