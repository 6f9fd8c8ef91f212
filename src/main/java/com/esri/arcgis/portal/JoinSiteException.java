/*
 * Checked exception for failures in joining a site, so callers must catch or declare it; each
 * constructor forwards its message, cause and flags to Exception unchanged.
 */
package com.esri.arcgis.portal;

public class JoinSiteException extends Exception {
    public JoinSiteException() {
    }

    public JoinSiteException(String message) {
        super(message);
    }

    public JoinSiteException(String message, Throwable cause) {
        super(message, cause);
    }

    public JoinSiteException(Throwable cause) {
        super(cause);
    }

    public JoinSiteException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
