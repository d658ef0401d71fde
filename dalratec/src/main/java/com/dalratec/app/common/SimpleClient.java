/*
 * Every request goes through one lazily built DefaultHttpClient with a thread-safe connection
 * manager, so cookies set by one call are sent on later calls from any thread. execute hands back
 * the entity only for status 200; toString turns that into text or an IOException; doGet and
 * doPost build the requests. uploadFile assembles a multipart body in memory, and download and
 * getFileFromServer stream a body to a file with optional ProgressDialog progress. Read timeouts
 * during execute and toString reach callers as ConnectTimeoutException.
 */
package com.dalratec.app.common;

import android.app.ProgressDialog;
import android.os.Environment;

import com.dalratec.app.entity.FormFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTP 请求。所有请求共用一个客户端，因此共用一个 cookie 会话（登录后的 JSESSIONID）。
 * 超时抛出 ConnectTimeoutException。
 */
public class SimpleClient {
	private static final String CHARSET = "UTF-8";
	/**
	 * Built on the first getClient call and kept for the life of the process.
	 */
	private static DefaultHttpClient httpClient;

	/**
	 * synchronized so that concurrent first calls build only one client and one cookie store.
	 */
	private static synchronized DefaultHttpClient getClient() {
		if (httpClient == null) {
			HttpParams params = new BasicHttpParams();
			// 10 s to connect, 30 s of silence on the socket before a read times out.
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			// The thread-safe manager lets this shared client run requests from several threads at
			// once.
			httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
		}
		return httpClient;
	}

	/**
	 * 执行请求，返回状态 200 的响应实体，其他状态返回 null
	 */
	private static HttpEntity execute(HttpUriRequest request) throws Exception {
		HttpResponse response;
		try {
			response = getClient().execute(request);
		} catch (SocketTimeoutException e) {
			// A read timeout is rethrown as ConnectTimeoutException, so callers catch a single
			// timeout type.
			throw new ConnectTimeoutException(e.getMessage());
		}
		HttpEntity entity = response.getEntity();
		// Any other status, 204 included, consumes the body so the pooled connection can be
		// reused, and yields null.
		if (response.getStatusLine().getStatusCode() != 200) {
			if (entity != null) {
				entity.consumeContent();
			}
			return null;
		}
		return entity;
	}

	private static String toString(HttpUriRequest request) throws Exception {
		HttpEntity entity = execute(request);
		if (entity == null) {
			// A non-200 status turns into an IOException naming the URI.
			throw new IOException("HTTP request failed: " + request.getURI());
		}
		try {
			// UTF-8 applies only when the response declares no charset of its own.
			return EntityUtils.toString(entity, CHARSET);
		} catch (SocketTimeoutException e) {
			throw new ConnectTimeoutException(e.getMessage());
		}
	}

	/**
	 * GET 请求，params 作为查询参数（可为 null）
	 */
	public static String doGet(String url, Map<String, Object> params) throws Exception {
		// A null or empty map leaves the URL untouched.
		if (params != null && !params.isEmpty()) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, Object> e : params.entrySet()) {
				pairs.add(new BasicNameValuePair(e.getKey(), String.valueOf(e.getValue())));
			}
			// Appends with "?" or "&" depending on an existing query: "a" with p=1 gives "a?p=1",
			// "a?x=2" gives "a?x=2&p=1". A null value is sent as "null".
			url += (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(pairs, CHARSET);
		}
		return toString(new HttpGet(url));
	}

	/**
	 * POST 表单请求
	 */
	public static String doPost(String url, List<NameValuePair> params) throws Exception {
		HttpPost post = new HttpPost(url);
		// Field names and values are encoded as UTF-8.
		post.setEntity(new UrlEncodedFormEntity(params, CHARSET));
		return toString(post);
	}

	/**
	 * multipart/form-data 上传：params 为普通字段，files 为文件部分
	 */
	public static boolean uploadFile(String url, Map<String, String> params, FormFile[] files)
			throws Exception {
		String boundary = "----dalratec" + System.currentTimeMillis();
		// The whole body, file contents included, is held in memory before sending, so file size
		// is bounded by available memory.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
						+ e.getKey() + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes(CHARSET));
			}
		}
		// files must not be null; a for-each over a null array throws NullPointerException.
		for (FormFile f : files) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
					+ f.getParamName() + "\"; filename=\"" + f.getFileName()
					+ "\"\r\nContent-Type: " + f.getContentType() + "\r\n\r\n").getBytes(CHARSET));
			InputStream in = new FileInputStream(f.getFile());
			try {
				copy(in, out, null);
			} finally {
				in.close();
			}
			out.write("\r\n".getBytes(CHARSET));
		}
		// Closing delimiter that ends the multipart body.
		out.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
		ByteArrayEntity body = new ByteArrayEntity(out.toByteArray());
		body.setContentType("multipart/form-data; boundary=" + boundary);
		HttpPost post = new HttpPost(url);
		post.setEntity(body);
		// true only for status 200; the response body is read and discarded.
		HttpEntity entity = execute(post);
		if (entity == null) {
			return false;
		}
		entity.consumeContent();
		return true;
	}

	/**
	 * 下载更新包到外部存储，pd 显示进度。失败返回 null。
	 */
	public static File getFileFromServer(String url, ProgressDialog pd) throws Exception {
		// Uses the text after the last '/': "files/app.apk" gives "app.apk"; a URL ending in '/'
		// gives an empty name and "update.apk".
		String name = url.substring(url.lastIndexOf('/') + 1);
		File file = new File(Environment.getExternalStorageDirectory(),
				name.length() == 0 ? "update.apk" : name);
		// The File is returned only when the download saw status 200.
		return download(url, file, pd) ? file : null;
	}

	/**
	 * 下载 url 到 file，pd 不为 null 时显示进度。状态不是 200 时返回 false。
	 */
	public static boolean download(String url, File file, ProgressDialog pd) throws Exception {
		HttpEntity entity = execute(new HttpGet(url));
		if (entity == null) {
			return false;
		}
		// The maximum is set only when the length is known and positive; otherwise progress grows
		// without a set maximum.
		if (pd != null && entity.getContentLength() > 0) {
			pd.setMax((int) entity.getContentLength());
		}
		File parent = file.getParentFile();
		// Creates missing parent directories before opening the output file.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		InputStream in = entity.getContent();
		OutputStream out = new FileOutputStream(file);
		// Both streams are closed even when copy throws; a failed copy leaves the partial file and
		// rethrows.
		try {
			copy(in, out, pd);
		} finally {
			out.close();
			in.close();
		}
		return true;
	}

	/**
	 * Progress is the cumulative byte count, the same unit as the maximum set from the content
	 * length.
	 */
	private static void copy(InputStream in, OutputStream out, ProgressDialog pd) throws IOException {
		int total = 0;
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
			total += len;
			if (pd != null) {
				pd.setProgress(total);
			}
		}
	}
}
