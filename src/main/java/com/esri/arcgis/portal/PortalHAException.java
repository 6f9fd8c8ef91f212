/*
 * Unchecked exception for portal HA failures, so callers need not declare it. Besides the usual
 * constructors, two take the message text from a LogCode, one of them also with a cause.
 */
package com.esri.arcgis.portal;

import com.esri.arcgis.discovery.logging.LogCode;

public class PortalHAException extends RuntimeException {
    public PortalHAException() {
    }

    public PortalHAException(String message) {
        super(message);
    }

    /**
     * A null lc throws NullPointerException from message() before this exception is built.
     */
    public PortalHAException(LogCode lc) {
        super(lc.message());
    }

    public PortalHAException(LogCode lc, Throwable cause) {
        super(lc.message(), cause);
    }

    public PortalHAException(String message, Throwable cause) {
        super(message, cause);
    }

    public PortalHAException(Throwable cause) {
        super(cause);
    }

    public PortalHAException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
