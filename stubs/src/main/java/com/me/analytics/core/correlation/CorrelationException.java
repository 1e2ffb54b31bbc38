/*
 * Stand-in for the host's CorrelationException: correlation cannot be done for the request.
 */
package com.me.analytics.core.correlation;

public class CorrelationException extends Exception {

    public CorrelationException(String message) {
        super(message);
    }
}
