// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.admin.core;

public class PortalException extends RuntimeException {
    public PortalException(String message) {
        super(message);
    }

    public PortalException(String message, Throwable cause) {
        super(message, cause);
    }
}
