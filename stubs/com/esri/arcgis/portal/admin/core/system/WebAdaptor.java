// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

public class WebAdaptor extends JSONObject {
    public WebAdaptor(String json) {
        super(json);
    }

    public WebAdaptor(String url, String machineName, String machineIP) {
        put("url", url);
        put("machineName", machineName);
        put("machineIP", machineIP);
    }

    public WebAdaptor(String id, String machineName, String machineIP, String description, String url,
            int httpPort, int httpsPort) {
        this(url, machineName, machineIP);
        put("id", id);
        setDescription(description);
        setHttpPort(httpPort);
        setHttpsPort(httpsPort);
    }

    public String getId() {
        return optString("id", null);
    }

    public String getURL() {
        return optString("url", null);
    }

    public String getMachineName() {
        return optString("machineName", null);
    }

    public String getDescription() {
        return optString("description", null);
    }

    public void setDescription(String description) {
        put("description", description);
    }

    public void setHttpPort(int port) {
        put("httpPort", port);
    }

    public void setHttpsPort(int port) {
        put("httpsPort", port);
    }
}
