/*
 * String constants for the push connection: the reply code, the request key written in the bind
 * line, and the broadcast actions that CIMPushManager sends.
 */
package com.dalratec.app.cim.nio.constant;

/**
 * CIM常量
 */
public interface CIMConstant {

	/** 返回码 */
	interface ReturnCode {
		String CODE_200 = "200";
	}

	/** 请求key */
	interface RequestKey {
		/**
		 * Value of "key" in the bind line written right after the socket connects.
		 */
		String CLIENT_BIND = "client_bind";
	}

	/** 推送连接发给 CIMEnventListenerReceiver 的广播 */
	interface IntentAction {
		String ACTION_MESSAGE_RECEIVED = "com.dalratec.app.cim.MESSAGE_RECEIVED";
		String ACTION_REPLY_RECEIVED = "com.dalratec.app.cim.REPLY_RECEIVED";
		/**
		 * Sent once the bind line is written, before any reply from the server.
		 */
		String ACTION_CONNECTION_SUCCESS = "com.dalratec.app.cim.CONNECTION_SUCCESS";
		/**
		 * Sent only when the connect itself fails, with the extra success set to false.
		 */
		String ACTION_CONNECTION_STATUS = "com.dalratec.app.cim.CONNECTION_STATUS";
		/**
		 * Sent when a connection that had connected ends, for whatever reason.
		 */
		String ACTION_CONNECTION_CLOSED = "com.dalratec.app.cim.CONNECTION_CLOSED";
	}
}
