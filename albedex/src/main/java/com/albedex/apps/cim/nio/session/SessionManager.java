/*
 * Registry of client sessions keyed by string, offering lookup by key, listing, membership tests,
 * account lookup for a session, and removal either by key or by session.
 */
package com.albedex.apps.cim.nio.session;

import java.util.Collection;

/***
 * 客户端会话管理接口
 **/
public interface SessionManager {
		
	public void addSession(String key,CIMSession session);
	
	public CIMSession getSession(String key);
	
	public Collection<CIMSession> getSessions();
	
	public boolean containsCIMSession(CIMSession session);
	
	public String getAccount(CIMSession session);
	
	public void removeSession(String key);
		
	public void removeSession(CIMSession session);
	
}
