/*
 * Base for screens that receive push events. Each instance joins the static listener list in
 * CIMListenerManager on create and leaves it on destroy. The reply, network and connection
 * callbacks do nothing unless a subclass overrides them. onMessageReceived is left for subclasses
 * to implement.
 */
package com.dalratec.app.cim;

import android.net.NetworkInfo;
import android.os.Bundle;

import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.cim.client.android.CIMListenerManager;
import com.dalratec.app.cim.client.android.OnCIMMessageListener;
import com.dalratec.app.cim.nio.mutual.ReplyBody;
import com.dalratec.app.common.CommonTools;

/**
 * @description 接收推送消息的Activity基类: 创建时注册为CIM监听器, 销毁时注销
 */
public abstract class CIMMonitorActivity extends BaseActivity implements OnCIMMessageListener {

	/**
	 * This holds the runtime subclass's simple name, not CIMMonitorActivity.
	 */
	protected final String TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CIMListenerManager.registerMessageListener(this);
	}

	@Override
	protected void onDestroy() {
		// Removing before super.onDestroy keeps the static list from holding on to a destroyed
		// activity.
		CIMListenerManager.removeMessageListener(this);
		super.onDestroy();
	}

	public void showToask(String msg) {
		CommonTools.showShortToast(this, msg);
	}

	@Override
	public void onReplyReceived(ReplyBody rb) {
	}

	@Override
	public void onNetworkChanged(NetworkInfo networkInfo) {
	}

	@Override
	public void onConnectionSucceed() {
	}

	@Override
	public void onConnectionStatus(boolean success) {
	}

	@Override
	public void onConnectionClosed() {
	}
}
