/*
 * An Application subclass holding app-wide state and a location lookup. onCreate stores this
 * object for getInstance, which returns null until then, and creates the CookieSyncManager. Login
 * runs through setUser, which starts push with the user's id, and logout, which clears the user
 * and stops push. The remaining fields are plain shared holders for web view URLs, unread counts,
 * chat lists, the order being confirmed and a card number. requestLocationInfo picks the newest
 * stored fix or asks for one update, then sendAddress turns it into text on a pool thread and
 * broadcasts it only within this app.
 */
package com.dalratec.app.global;

import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieSyncManager;

import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.thread.ThreadPool;
import com.dalratec.app.cim.client.android.CIMPushManager;
import com.dalratec.app.entity.ChatMsgEntity;
import com.dalratec.app.entity.ConfirmOrder;
import com.dalratec.app.entity.MUserinfo;

import java.util.List;
import java.util.Locale;

/**
 * 全局应用：登录用户、WebView 页签状态、消息数、聊天记录、激活中的订单、定位
 */
public class GlobalApplication extends Application {
	/**
	 * Set in onCreate, before any activity runs.
	 */
	private static GlobalApplication instance;

	private MUserinfo user;
	private boolean loginIsExist;
	private String webViewType;
	private String webViewURL;
	private String webViewEnterURL;
	private String webViewPersonURL;
	private int advisoryMsgNum;
	private int chatMsgNum;
	private boolean chatMsg;
	private List<ChatMsgEntity> advisoryList;
	private List<ChatMsgEntity> chatList;
	private ConfirmOrder order;
	private String cardno;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		CookieSyncManager.createInstance(this);
	}

	public static GlobalApplication getInstance() {
		return instance;
	}

	public MUserinfo getLoginUser() { return user; }
	/** 用户登录后连接推送，收到订单和咨询的消息 */
	public void setUser(MUserinfo user) {
		this.user = user;
		if (user != null) {
			// getId is boxed; an unset id reaches String.valueOf as null and is sent as the text
			// "null".
			CIMPushManager.init(this, String.valueOf(user.getId()));
		}
	}

	/** 退出登录 */
	public void logout() {
		// The user is cleared before push stops, so getLoginUser returns null from here on.
		user = null;
		CIMPushManager.stop(this);
	}

	public boolean isLoginIsExist() { return loginIsExist; }
	public void setLoginIsExist(boolean loginIsExist) { this.loginIsExist = loginIsExist; }
	public String getWebViewType() { return webViewType; }
	public void setWebViewType(String webViewType) { this.webViewType = webViewType; }
	public String getWebViewURL() { return webViewURL; }
	public void setWebViewURL(String webViewURL) { this.webViewURL = webViewURL; }
	public String getWebViewEnterURL() { return webViewEnterURL; }
	public void setWebViewEnterURL(String webViewEnterURL) { this.webViewEnterURL = webViewEnterURL; }
	public String getWebViewPersonURL() { return webViewPersonURL; }
	public void setWebViewPersonURL(String webViewPersonURL) { this.webViewPersonURL = webViewPersonURL; }
	public int getAdvisoryMsgNum() { return advisoryMsgNum; }
	public void setAdvisoryMsgNum(int advisoryMsgNum) { this.advisoryMsgNum = advisoryMsgNum; }
	public int getChatMsgNum() { return chatMsgNum; }
	public void setChatMsgNum(int chatMsgNum) { this.chatMsgNum = chatMsgNum; }
	public boolean isChatMsg() { return chatMsg; }
	public void setChatMsg(boolean chatMsg) { this.chatMsg = chatMsg; }
	public List<ChatMsgEntity> getAdvisoryList() { return advisoryList; }
	public void setAdvisoryList(List<ChatMsgEntity> advisoryList) { this.advisoryList = advisoryList; }
	public List<ChatMsgEntity> getChatList() { return chatList; }
	public void setChatList(List<ChatMsgEntity> chatList) { this.chatList = chatList; }
	public ConfirmOrder getOrder() { return order; }
	public void setOrder(ConfirmOrder order) { this.order = order; }
	public String getCardno() { return cardno; }
	public void setCardno(String cardno) { this.cardno = cardno; }

	/**
	 * 定位：取最近的已知位置，没有就等一次定位更新；得到的地址以 "location_bcr" 广播（extra "address"）
	 */
	public void requestLocationInfo() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		try {
			Location last = null;
			// getProviders(true) lists only enabled providers.
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				// Keeps the newest fix; a fix at time 1000 from one provider loses to one at time
				// 2000 from another.
				if (l != null && (last == null || l.getTime() > last.getTime())) {
					last = l;
				}
			}
			// Any stored fix is used whatever its age, and no fresh update is requested then.
			if (last != null) {
				sendAddress(last);
				return;
			}
			// null when no provider is enabled, and then nothing is broadcast.
			String provider = lm.getBestProvider(new Criteria(), true);
			if (provider != null) {
				// A single update delivered on the main looper, so this call works even from a
				// thread without a Looper.
				lm.requestSingleUpdate(provider, new LocationListener() {
					public void onLocationChanged(Location location) {
						sendAddress(location);
					}
					public void onStatusChanged(String provider, int status, Bundle extras) {
					}
					public void onProviderEnabled(String provider) {
					}
					public void onProviderDisabled(String provider) {
					}
				}, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			// Thrown without location permission; it is reported here rather than passed up.
			CommonTools.sendException(e, null, true);
		}
	}

	/**
	 * 地址由 Geocoder 解析（在线程池中），解析不到时用经纬度
	 */
	private void sendAddress(final Location location) {
		// Geocoder.getFromLocation blocks, so it runs in the submitted task rather than on the
		// main thread where onLocationChanged arrives.
		new ThreadPool().submit(new Runnable() {
			public void run() {
				// The fallback text, for example "31.2,121.5", is sent when no address line can be
				// found.
				String address = location.getLatitude() + "," + location.getLongitude();
				try {
					if (Geocoder.isPresent()) {
						List<Address> list = new Geocoder(GlobalApplication.this, Locale.getDefault())
								.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
						if (list != null && !list.isEmpty() && list.get(0).getMaxAddressLineIndex() >= 0) {
							address = list.get(0).getAddressLine(0);
						}
					}
				} catch (Exception e) {
					// 解析失败时发送经纬度
				}
				Intent intent = new Intent("location_bcr"); // ChatActivity.LOCATION_BCR
				// Limits delivery to receivers in this app's package.
				intent.setPackage(getPackageName());
				intent.putExtra("address", address);
				sendBroadcast(intent);
			}
		});
	}
}
