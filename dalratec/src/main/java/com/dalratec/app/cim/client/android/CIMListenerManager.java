/*
 * Keeps one static list of listeners shared by all callers. Registering the same listener twice
 * adds it twice, and each remove drops one occurrence.
 */
package com.dalratec.app.cim.client.android;

import java.util.ArrayList;
import java.util.List;

/**
 * 已注册的CIM消息监听器
 */
public class CIMListenerManager {

	private static final List<OnCIMMessageListener> listeners = new ArrayList<OnCIMMessageListener>();

	public static void registerMessageListener(OnCIMMessageListener listener) {
		listeners.add(listener);
	}

	public static void removeMessageListener(OnCIMMessageListener listener) {
		listeners.remove(listener);
	}

	/**
	 * This returns the live list, not a copy.
	 */
	public static List<OnCIMMessageListener> getCIMListeners() {
		return listeners;
	}
}
