/*
 * Checked exception whose two constructors defer to Exception; the Serializable clause adds
 * nothing new, since Throwable already implements that interface.
 */
package com.dalratec.app.cim.client.android;

import java.io.Serializable;

/**
 * 向已经关闭的会话中写入数据时产生的异常
 */
public class WriteToClosedSessionException extends Exception implements Serializable{
	private static final long serialVersionUID = 1L;

    public WriteToClosedSessionException() {
        super();
    }

    public WriteToClosedSessionException(String message) {
        super(message);
    }
}
