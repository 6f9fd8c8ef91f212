// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.discovery.json;

public class JSONObject extends org.json.JSONObject {
    public JSONObject() {
    }

    public JSONObject(String source) {
        super(source);
    }
}
