/*
 * Sends form fields and files to a URL as one multipart/form-data POST and returns whether the
 * server answered 200. Each field and each file becomes a part that opens with a boundary line;
 * file bytes are streamed from disk in 4 KB chunks and a closing boundary ends the body.
 */
package com.albedex.apps.common;

import com.albedex.apps.bean.FormFile;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * multipart/form-data 文件上传，须在子线程中调用
 */
public class SimpleClient {

	/**
	 * This sequence must not occur inside any field or file content, or the server will split the
	 * body there.
	 */
	private static final String BOUNDARY = "----AlbedexFormBoundary7MA4YWxkTrZu0gW";
	private static final String LINE_END = "\r\n";

	/**
	 * @return 服务器返回200时为true
	 */
	public static boolean uploadFile(String url, Map<String, String> params, FormFile[] files) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		try {
			// params may be null, but files must not be; an empty files array sends only the
			// fields.
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					out.write(("--" + BOUNDARY + LINE_END
							+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END + LINE_END
							+ entry.getValue() + LINE_END).getBytes("UTF-8"));
				}
			}
			for (FormFile formFile : files) {
				out.write(("--" + BOUNDARY + LINE_END
						+ "Content-Disposition: form-data; name=\"" + formFile.getParameterName()
						+ "\"; filename=\"" + formFile.getFileName() + "\"" + LINE_END
						+ "Content-Type: " + formFile.getContentType() + LINE_END + LINE_END).getBytes("UTF-8"));
				InputStream in = new FileInputStream(formFile.getFile());
				try {
					byte[] buffer = new byte[4096];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					in.close();
				}
				// Ends the file part's content with CRLF before the next boundary line.
				out.write(LINE_END.getBytes("UTF-8"));
			}
			// The trailing -- after the boundary marks the end of the whole multipart body.
			out.write(("--" + BOUNDARY + "--" + LINE_END).getBytes("UTF-8"));
			out.flush();
		} finally {
			out.close();
		}
		try {
			// Reading the response code waits for the server's reply; any status other than 200,
			// including other 2xx codes, gives false.
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} finally {
			conn.disconnect();
		}
	}
}
