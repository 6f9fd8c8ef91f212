// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

public class SystemProperties extends JSONObject {
    public SystemProperties(String json) {
        super(json);
    }
}
