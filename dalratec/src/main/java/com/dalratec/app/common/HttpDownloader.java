package com.dalratec.app.common;

import java.io.File;

/**
 * 文件下载（共用 SimpleClient 的会话）
 */
public class HttpDownloader {

	/**
	 * 下载 url 到 dir/fileName
	 * @return 0 成功，-1 失败
	 */
	public int downfile(String url, String dir, String fileName) {
		try {
			return SimpleClient.download(url, new File(dir, fileName), null) ? 0 : -1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
