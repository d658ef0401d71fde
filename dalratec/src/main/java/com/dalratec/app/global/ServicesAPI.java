package com.dalratec.app.global;

import java.net.URI;

/**
 * 服务器地址。都可由系统属性设置（server.url、cim.host、cim.port），未设置时用原来的地址。
 */
public class ServicesAPI {
	/** 服务器根地址 */
	public static final String SERVER_URL = System.getProperty("server.url", "http://app.shop.example");
	/** 推送服务器地址；检查更新返回的 chat_ip 会改写它 */
	public static String CIM_SERVER_HOST = System.getProperty("cim.host", URI.create(SERVER_URL).getHost());
	/** 推送服务器端口 */
	public static int CIM_SERVER_PORT = Integer.getInteger("cim.port", 23456);
}
