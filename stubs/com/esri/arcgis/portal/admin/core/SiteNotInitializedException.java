// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.admin.core;

import com.esri.arcgis.portal.admin.AdminLogCode;

public class SiteNotInitializedException extends PortalException {
    public SiteNotInitializedException(AdminLogCode code) {
        super(code.message());
    }
}
