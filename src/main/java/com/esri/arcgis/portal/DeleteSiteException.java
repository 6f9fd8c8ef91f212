/*
 * Checked exception for failures in deleting a site, so callers must catch or declare it; each of
 * its five constructors passes its message, cause and suppression and stack-trace flags to
 * Exception unchanged.
 */
package com.esri.arcgis.portal;

public class DeleteSiteException extends Exception {
    public DeleteSiteException() {
    }

    public DeleteSiteException(String message) {
        super(message);
    }

    public DeleteSiteException(String message, Throwable cause) {
        super(message, cause);
    }

    public DeleteSiteException(Throwable cause) {
        super(cause);
    }

    public DeleteSiteException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
