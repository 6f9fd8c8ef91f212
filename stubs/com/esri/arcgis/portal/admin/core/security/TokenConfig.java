// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.json.JSONObject;

public class TokenConfig extends JSONObject {
    public TokenConfig(String json) {
        super(json);
    }

    public String getSharedKey() {
        return optString("sharedKey");
    }
}
