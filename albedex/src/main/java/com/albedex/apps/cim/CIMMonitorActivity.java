/*
 * Base activity for screens that want push callbacks. It sits in the shared listener list from
 * creation until destruction, and it gives empty defaults for every callback except
 * onMessageReceived and init, which subclasses must supply.
 */
package com.albedex.apps.cim;

import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.albedex.apps.cim.client.android.CIMListenerManager;
import com.albedex.apps.cim.client.android.OnCIMMessageListener;
import com.albedex.apps.cim.nio.mutual.ReplyBody;
import com.albedex.apps.common.BaseFragmentActivity;

/***
 * 接收推送消息的Activity基类: 创建时注册为CIM监听器, 销毁时注销
 **/
public abstract class CIMMonitorActivity extends BaseFragmentActivity implements OnCIMMessageListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CIMListenerManager.registerMessageListener(this);
	}

	@Override
	protected void onDestroy() {
		// Removal comes before super.onDestroy so a closing screen leaves the static list and is
		// no longer called back.
		CIMListenerManager.removeMessageListener(this);
		super.onDestroy();
	}

	/*** 初始化, 由子类在 onCreate 中调用 */
	public abstract void init();

	public void showToask(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onReplyReceived(ReplyBody reply) {
	}

	@Override
	public void onConnectionSucceed() {
	}

	@Override
	public void onConnectionStatus(boolean closed) {
	}

	@Override
	public void onConnectionClosed() {
	}

	@Override
	public void onNetworkChanged(NetworkInfo info) {
	}
}
