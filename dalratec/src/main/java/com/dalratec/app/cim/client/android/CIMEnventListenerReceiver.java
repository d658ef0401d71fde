/*
 * Turns broadcast intents into OnCIMMessageListener callbacks. onReceive compares the action with
 * each CIM action and the system connectivity action, and calls the matching method with the extra
 * that action carries. Actions not listed are ignored. Subclasses implement the callbacks.
 */
package com.dalratec.app.cim.client.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dalratec.app.cim.nio.constant.CIMConstant;
import com.dalratec.app.cim.nio.mutual.Message;
import com.dalratec.app.cim.nio.mutual.ReplyBody;

/**
 * 把 CIMPushManager 发出的广播转为 OnCIMMessageListener 的回调
 */
public abstract class CIMEnventListenerReceiver extends BroadcastReceiver implements OnCIMMessageListener {

	protected Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The context is stored for use by the callbacks and is replaced on every broadcast.
		this.context = context;
		String action = intent.getAction();
		if (CIMConstant.IntentAction.ACTION_MESSAGE_RECEIVED.equals(action)) {
			onMessageReceived((Message) intent.getSerializableExtra("message"));
		} else if (CIMConstant.IntentAction.ACTION_REPLY_RECEIVED.equals(action)) {
			onReplyReceived((ReplyBody) intent.getSerializableExtra("replyBody"));
		} else if (CIMConstant.IntentAction.ACTION_CONNECTION_SUCCESS.equals(action)) {
			onConnectionSucceed();
		} else if (CIMConstant.IntentAction.ACTION_CONNECTION_STATUS.equals(action)) {
			// If the success extra is missing, it reads as false.
			onConnectionStatus(intent.getBooleanExtra("success", false));
		} else if (CIMConstant.IntentAction.ACTION_CONNECTION_CLOSED.equals(action)) {
			onConnectionClosed();
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			// getActiveNetworkInfo returns null when no network is active, so onNetworkChanged can
			// receive null.
			onNetworkChanged(((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
		}
	}
}
