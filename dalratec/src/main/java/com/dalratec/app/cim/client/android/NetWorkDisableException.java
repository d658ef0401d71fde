/*
 * Checked exception with no fields beyond its serial version; each constructor defers to
 * Exception, optionally carrying a detail message.
 */
package com.dalratec.app.cim.client.android;

/**
 * 网络不可用异常
 */
public class NetWorkDisableException extends Exception {
    private static final long serialVersionUID = 1L;

    public NetWorkDisableException() {
        super();
    }

    public NetWorkDisableException(String message) {
        super(message);
    }

}
