/*
 * Checks whether a network is active and whether the server answers the version request.
 */
package com.albedex.apps.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.albedex.apps.common.ServiceURL;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络状态与服务器连通性
 */
public class NetWorkUtils {

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		// No connectivity service or no active network gives false.
		return info != null && info.isConnected();
	}

	/**
	 * 请求服务器版本接口，返回200表示服务器可用。须在子线程中调用
	 */
	public static boolean connectedServer() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(ServiceURL.GET_VERSION).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			// Only status 200 counts; any exception, including a timeout after the 5s connect or
			// 5s read limit, returns false.
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			return false;
		} finally {
			if (conn != null) {
				// Runs on every path, so the connection is released whether or not the check
				// succeeded.
				conn.disconnect();
			}
		}
	}
}
