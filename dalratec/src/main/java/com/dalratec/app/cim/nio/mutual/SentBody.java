/*
 * Immutable request that fastjson turns into JSON with the key and account fields through its
 * getters; CIMPushManager writes it as one line.
 */
package com.dalratec.app.cim.nio.mutual;

/**
 * 客户端发给服务器的请求
 */
public class SentBody {
	private final String key;
	private final String account;

	public SentBody(String key, String account) {
		this.key = key;
		this.account = account;
	}

	public String getKey() {
		return key;
	}

	public String getAccount() {
		return account;
	}
}
