package com.dalratec.app.cim.nio.session;

import java.util.Collection;

/**
 * Session管理器，它负责管理用户与session之间的关系。
 *
 */
public interface SessionManager {
	
	/**
	 * 保存用户与session关系
	 * @param user
	 * @param session
	 */
	public void addSession(String user,CIMSession session);
	
	/**
	 * 移除session
	 * @param session
	 */
	public void removeSession(CIMSession session);
	
	/**
	 * 移除用户关联的session
	 * @param user
	 */
	public void removeSession(String user);
	
	/**
	 * 获得当前管理的全部session
	 * @return
	 */
	public Collection<CIMSession> getSessions();
	
	/**
	 * 是否存在连接session
	 * @param session
	 * @return
	 */
	public boolean containsCIMSession(CIMSession session);
	
	/**
	 * 根据session获取账户
	 * @param session
	 * @return
	 */
	public String getAccount(CIMSession session);
	
	/**
	 * 根据用户获取session
	 * @param user
	 * @return
	 */
	public CIMSession getSession(String user);
}
