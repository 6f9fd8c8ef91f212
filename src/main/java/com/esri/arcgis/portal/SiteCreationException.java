/*
 * Checked exception for site-creation failures, whose constructors forward to Exception unchanged.
 * creationCount is one static int shared by every caller and every instance, not a count kept per
 * exception.
 */
package com.esri.arcgis.portal;

public class SiteCreationException extends Exception {
    public static int creationCount = 0;

    public SiteCreationException() {
    }

    public SiteCreationException(String message) {
        super(message);
    }

    public SiteCreationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SiteCreationException(Throwable cause) {
        super(cause);
    }

    public SiteCreationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
