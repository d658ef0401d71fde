package com.dalratec.app.cim.client.android;

import android.net.NetworkInfo;

import com.dalratec.app.cim.nio.mutual.Message;
import com.dalratec.app.cim.nio.mutual.ReplyBody;

/**
 * 
 * @description CIM消息监听器
 */
public interface OnCIMMessageListener {

	/**
	 * 消息接收回调处理函数
	 * 
	 * @param message
	 */
	public void onMessageReceived(Message message);

	/**
	 * 应答回调处理函数
	 * 
	 * @param rb
	 */
	public void onReplyReceived(ReplyBody rb);

	/**
	 * 当网络发生变化的时候会执行这个方法
	 * 
	 * @param networkInfo
	 */
	public void onNetworkChanged(NetworkInfo networkInfo);

	/**
	 * 连接成功时会执行这个方法
	 */
	public void onConnectionSucceed();
	
	/**
	 * 连接状态回调
	 */
	public void onConnectionStatus(boolean success);

	/**
	 * 当与服务器的连接断开时执行这个方法
	 */
	public void onConnectionClosed();

}
