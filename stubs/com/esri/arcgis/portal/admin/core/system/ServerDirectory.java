// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

public class ServerDirectory extends JSONObject {
    public ServerDirectory(String json) {
        super(json);
    }

    public void setDirectoryPath(String path) {
        put("path", path);
    }
}
