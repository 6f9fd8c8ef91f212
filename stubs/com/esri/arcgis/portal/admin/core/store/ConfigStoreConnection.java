// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.admin.core.store;

import java.util.Properties;

public class ConfigStoreConnection extends Properties {
    public String getString(String key) {
        return getProperty(key);
    }
}
