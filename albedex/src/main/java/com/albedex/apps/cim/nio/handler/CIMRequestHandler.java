/*
 * Server-side strategy for one client request: given the session and the sent body, it returns the
 * reply.
 */
package com.albedex.apps.cim.nio.handler;

import com.albedex.apps.cim.nio.mutual.ReplyBody;
import com.albedex.apps.cim.nio.mutual.SentBody;
import com.albedex.apps.cim.nio.session.CIMSession;

public interface CIMRequestHandler {
	
	/***
	 * 处理请求并返回 请求处理回复内容
	 ***/
	public ReplyBody process(CIMSession session, SentBody body);
}
