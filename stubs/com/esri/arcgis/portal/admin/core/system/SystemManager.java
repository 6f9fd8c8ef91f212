// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.portal.admin.core.store.ConfigStore;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

public class SystemManager {
    private final ConfigStore store;

    public SystemManager(ConfigStore store) {
        this.store = store;
    }

    public ServerDirectory getServerDirectory(String name) throws IOException {
        JSONObject directories = new JSONObject(store.read("directories"));
        return directories.has(name) ? new ServerDirectory(directories.getJSONObject(name).toString()) : null;
    }

    public void editDirectory(ServerDirectory directory) throws IOException {
        JSONObject directories = new JSONObject(store.read("directories"));
        directories.put(directory.getString("name"), directory);
        store.write("directories", directories);
    }

    public void updateSystemProperties(SystemProperties properties) throws IOException {
        store.write("system-properties", properties);
    }

    public WebAdaptor[] getAllWebAdaptors() throws IOException {
        JSONObject adaptors = new JSONObject(store.read("webadaptors"));
        return adaptors.keySet().stream()
                .map(id -> new WebAdaptor(adaptors.getJSONObject(id).toString()))
                .toArray(WebAdaptor[]::new);
    }

    public void registerWebAdaptor(WebAdaptor adaptor, boolean flag) throws IOException {
        adaptor.put("id", UUID.randomUUID().toString());
        editWebAdaptor(adaptor, flag);
    }

    public void editWebAdaptor(WebAdaptor adaptor, boolean flag) throws IOException {
        JSONObject adaptors = new JSONObject(store.read("webadaptors"));
        adaptors.put(adaptor.getId(), adaptor);
        store.write("webadaptors", adaptors);
    }

    public void updateWebAdaptorConfig(WebAdaptorConfig config) throws IOException {
        store.write("webadaptor-config", config);
    }
}
