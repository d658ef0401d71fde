/*
 * Sends one POST off the main thread and reports back on it. execute reads the responser's
 * parameters and calls onRequest, then a worker thread posts them and parses the JSON reply. Both
 * the result and any exception reach the responser through a main-looper handler, so its callbacks
 * run on the UI thread.
 */
package com.albedex.apps.cim.network;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/***
 * 在后台线程把 responser 的参数 POST 到 url (含 File 时为 multipart), 在主线程回调 responser。
 * 回复为JSON, 其 code 作为 onSuccess 的第4个参数, message 作为第5个, 整个回复按 dataType 解析作为 data
 **/
public class HttpAPIRequester {

	private final HttpAPIResponser responser;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public HttpAPIRequester(HttpAPIResponser responser) {
		this.responser = responser;
	}

	public void execute(final Type dataType, Type listType, final String url) {
		final Map<String, Object> params = responser.getRequestParams();
		responser.onRequest();
		new Thread() {
			@Override
			public void run() {
				try {
					String body = post(url, params);
					final JSONObject reply = JSON.parseObject(body);
					// With no dataType the parsed JSONObject itself is the data; otherwise the
					// body is parsed again into that type.
					final Object data = dataType == null ? reply : JSON.parseObject(body, dataType);
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The second and third callback arguments are always null on this
							// path.
							responser.onSuccess(data, null, null, reply.getString("code"), reply.getString("message"));
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							responser.onFailed(e);
						}
					});
				}
			}
		}.start();
	}

	private static String post(String url, Map<String, Object> params) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		boolean multipart = false;
		// A single File value switches the whole request to multipart. Without one, values are
		// sent as text through String.valueOf, so a null is sent as the text null.
		for (Object value : params.values()) {
			multipart |= value instanceof File;
		}
		String boundary = "----cim" + System.currentTimeMillis();
		conn.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + boundary
				: "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			Object value = param.getValue();
			// Urlencoded pairs are buffered and written once after the loop, joined by ampersands;
			// for example b=x y is sent as b=x+y. Multipart parts go straight to the stream.
			if (!multipart) {
				form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
			} else if (value instanceof File) {
				File file = (File) value;
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"; filename=\""
						+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				copy(new FileInputStream(file), out);
				out.write("\r\n".getBytes("UTF-8"));
			} else {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n"
						+ value + "\r\n").getBytes("UTF-8"));
			}
		}
		// Either the closing boundary line or the whole buffered urlencoded body.
		out.write((multipart ? "--" + boundary + "--\r\n" : form.toString()).getBytes("UTF-8"));
		out.close();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		// getInputStream throws on HTTP error statuses such as 500, so those reach onFailed
		// instead of onSuccess.
		copy(conn.getInputStream(), reply);
		conn.disconnect();
		return reply.toString("UTF-8");
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		in.close();
	}
}
