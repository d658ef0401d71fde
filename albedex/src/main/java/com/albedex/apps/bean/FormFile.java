/*
 * Immutable description of one file part for an upload form: the file name to send, the local
 * File, the form parameter name and the content type, all fixed at construction.
 */
package com.albedex.apps.bean;

import java.io.File;

/**
 * 上传的文件：表单中的文件名、文件、参数名和内容类型
 */
public class FormFile {
	private String fileName;
	private File file;
	private String parameterName;
	private String contentType;

	public FormFile(String fileName, File file, String parameterName, String contentType) {
		this.fileName = fileName;
		this.file = file;
		this.parameterName = parameterName;
		this.contentType = contentType;
	}

	public String getFileName() {
		return fileName;
	}

	public File getFile() {
		return file;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getContentType() {
		return contentType;
	}
}
