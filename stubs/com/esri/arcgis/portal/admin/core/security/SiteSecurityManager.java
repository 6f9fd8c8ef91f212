// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.portal.admin.core.store.ConfigStore;

import java.io.IOException;

public class SiteSecurityManager {
    private final ConfigStore store;

    public SiteSecurityManager(ConfigStore store) {
        this.store = store;
    }

    public void updateTokenConfiguration(TokenConfig config) throws IOException {
        store.write("token", config);
    }
}
