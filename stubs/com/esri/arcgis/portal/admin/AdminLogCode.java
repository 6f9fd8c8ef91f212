// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.admin;

import com.esri.arcgis.discovery.logging.LogCode;

public enum AdminLogCode implements LogCode {
    SITE_NOT_INITIALIZED("The portal site is not initialized.");

    private final String message;

    AdminLogCode(String message) {
        this.message = message;
    }

    @Override
    public String message() {
        return message;
    }
}
