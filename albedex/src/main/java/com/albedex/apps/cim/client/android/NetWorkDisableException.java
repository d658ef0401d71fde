/*
 * Checked exception signalling that the network is unavailable, with an optional message.
 */
package com.albedex.apps.cim.client.android;

public class NetWorkDisableException extends Exception {
	private static final long serialVersionUID = 1L;
	public NetWorkDisableException(){
		super();
	}
	
	public NetWorkDisableException(String msg){
		super(msg);
	}
}
