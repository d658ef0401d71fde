package com.dalratec.app.cim.nio.handler;

import com.dalratec.app.cim.nio.mutual.ReplyBody;
import com.dalratec.app.cim.nio.mutual.SentBody;
import com.dalratec.app.cim.nio.session.CIMSession;

/**
 * 
 * @description 请求处理器
 * 
 */
public interface CIMRequestHandler {

    /**
     * 接收到请求后处理之后返回的结果
     * 
     * @param session
     *            当前会话
     * @param sb
     * @return
     */
    public ReplyBody process(CIMSession session, SentBody sb);

}
