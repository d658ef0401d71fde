/*
 * Describes one file part of a multipart upload: the name to send, the File holding the bytes, the
 * form field name and the content type. All four are set once in the constructor and exposed
 * through getters only.
 */
package com.dalratec.app.entity;

import java.io.File;

/**
 * 上传的文件（multipart 的一个文件部分）
 */
public class FormFile {
	private String fileName;
	private File file;
	private String paramName;
	private String contentType;

	public FormFile(String fileName, File file, String paramName, String contentType) {
		this.fileName = fileName;
		this.file = file;
		this.paramName = paramName;
		this.contentType = contentType;
	}

	public String getFileName() { return fileName; }
	public File getFile() { return file; }
	public String getParamName() { return paramName; }
	public String getContentType() { return contentType; }
}
