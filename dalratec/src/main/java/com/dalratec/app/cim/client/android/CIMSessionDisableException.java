/*
 * Checked exception that adds no state of its own; both constructors pass straight to Exception,
 * with or without a message.
 */
package com.dalratec.app.cim.client.android;

/**
 * 会话不存在异常
 */
public class CIMSessionDisableException extends Exception {
    private static final long serialVersionUID = 1L;

    public CIMSessionDisableException() {
        super();
    }

    public CIMSessionDisableException(String message) {
        super(message);
    }

}
