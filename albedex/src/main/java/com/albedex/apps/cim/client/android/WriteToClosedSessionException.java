/*
 * Checked exception signalling a write to a closed session; Throwable is already Serializable, so
 * the extra interface adds nothing.
 */
package com.albedex.apps.cim.client.android;

import java.io.Serializable;

public class WriteToClosedSessionException extends Exception implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public WriteToClosedSessionException(){
		super();
	}
	
	public WriteToClosedSessionException(String msg){
		super(msg);
	}
}
