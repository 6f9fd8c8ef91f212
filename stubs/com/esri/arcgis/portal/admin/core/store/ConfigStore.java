// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

// The site's state: one JSON document a file in one folder
public class ConfigStore {
    private final File folder;

    public ConfigStore(File folder) {
        this.folder = folder;
    }

    public TokenConfig getTokenConfig() throws IOException {
        return new TokenConfig(read("token"));
    }

    public WebAdaptorConfig getWebAdaptorConfig() throws IOException {
        return WebAdaptorConfig.fromJSONString(read("webadaptor-config"));
    }

    public String read(String name) throws IOException {
        File file = new File(folder, name + ".json");
        return file.exists() ? Files.readString(file.toPath()) : "{}";
    }

    public void write(String name, Object document) throws IOException {
        folder.mkdirs();
        Files.writeString(new File(folder, name + ".json").toPath(), document.toString());
    }
}
