// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.admin.core.site;

import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.core.SiteNotInitializedException;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.SystemManager;

import java.io.IOException;

public class SiteManager {
    private static final SiteManager instance = new SiteManager();

    public static SiteManager getInstance() {
        return instance;
    }

    public void assertSiteConfigured() {
        try {
            ConfigStoreFactory.getConfigStoreConnection();
        } catch (IOException e) {
            throw new SiteNotInitializedException(AdminLogCode.SITE_NOT_INITIALIZED);
        }
    }

    public SystemManager getSystemManager() {
        return new SystemManager(ConfigStoreFactory.getConfigStore());
    }

    public SiteSecurityManager getSiteSecurityManager() {
        return new SiteSecurityManager(ConfigStoreFactory.getConfigStore());
    }
}
