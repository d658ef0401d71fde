/*
 * Callback contract for the CIM client, with one method for each event: pushed messages, server
 * replies, connection success, closure and status, and Android network changes.
 */
package com.albedex.apps.cim.client.android;

import android.net.NetworkInfo;

import com.albedex.apps.cim.nio.mutual.Message;
import com.albedex.apps.cim.nio.mutual.ReplyBody;

/***
 * CIM监听接口
 **/
public interface OnCIMMessageListener {

	/***
	 * 收到推送消息时回调
	 ***/
	public void onMessageReceived(Message response);
	
	/***
	 * 接收到服务器回复时回调(可用于处理接收到消息发送成功回复)
	 ***/
	public void onReplyReceived(ReplyBody reply);

	/***
	 * 与服务器连接成功时回调
	 ***/
	public void onConnectionSucceed();

	/***
	 * 连接状态码
	 ***/
	public void onConnectionStatus(boolean closed);
	
	/**
	 * Takes no argument, unlike onConnectionStatus, which reports closure as a boolean.
	 */
	public void onConnectionClosed();
	
	/***
	 * 终端网络发生改变时回调
	 ***/
	public void onNetworkChanged(NetworkInfo info);
		
}
