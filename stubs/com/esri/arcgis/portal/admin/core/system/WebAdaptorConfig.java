// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

public class WebAdaptorConfig extends JSONObject {
    private WebAdaptorConfig(String json) {
        super(json);
    }

    public static WebAdaptorConfig fromJSONString(String json) {
        return new WebAdaptorConfig(json);
    }
}
