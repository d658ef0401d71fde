/*
 * Checked exception signalling that the CIM session cannot be used, with an optional message.
 */
package com.albedex.apps.cim.client.android;

/*** CIM会话不可用
 */
public class CIMSessionDisableException extends Exception {
	private static final long serialVersionUID = 1L;
	public CIMSessionDisableException(){
		super();
	}
	public CIMSessionDisableException(String msg){
		super(msg);
	}
}
