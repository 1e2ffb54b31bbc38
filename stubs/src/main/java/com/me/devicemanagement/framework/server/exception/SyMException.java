/*
 * Stand-in for the host's SyMException: a checked exception carrying the host's error code.
 */
package com.me.devicemanagement.framework.server.exception;

public class SyMException extends Exception {

    public SyMException(int errorCode, String message, Throwable cause) {
        super("[" + errorCode + "] " + message, cause);
    }
}
