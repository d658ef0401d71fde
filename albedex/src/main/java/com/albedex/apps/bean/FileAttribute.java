/*
 * Describes one file attached to an order: id, name, type as a string, an int size and an int
 * adoption flag. Size and adoption flag can be set but have no getters here.
 */
package com.albedex.apps.bean;

/**
 * A file attached to an order.
 */
public class FileAttribute {
	private int id;
	private String filename;
	private String filetype;
	private int filesize;
	private int isAdopt;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getFiletype() {
		return filetype;
	}
	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}
	public void setFilesize(int filesize) {
		this.filesize = filesize;
	}
	public void setIsAdopt(int isAdopt) {
		this.isAdopt = isAdopt;
	}
}
