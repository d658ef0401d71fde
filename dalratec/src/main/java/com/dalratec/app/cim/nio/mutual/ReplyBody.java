/*
 * Server reply to a request; fastjson fills it from any line without a "type" key, and it is
 * passed on whole as a Serializable extra.
 */
package com.dalratec.app.cim.nio.mutual;

import java.io.Serializable;

/**
 * 服务器对请求的回复
 */
public class ReplyBody implements Serializable {
	private static final long serialVersionUID = 1L;

	// 所回复请求的key
	private String key;
	// 返回码, 见 CIMConstant.ReturnCode
	private String code;
}
