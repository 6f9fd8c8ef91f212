// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ConfigStoreFactory {
    private static String connectionPath() {
        return PathFinder.getConfigDir() + File.separator + "connection.properties";
    }

    public static ConfigStoreConnection getConfigStoreConnection() throws IOException {
        ConfigStoreConnection connection = new ConfigStoreConnection();
        try (FileInputStream in = new FileInputStream(connectionPath())) {
            connection.load(in);
        }
        return connection;
    }

    public static void writeConnectionToDisk(ConfigStoreConnection connection) throws IOException {
        writeConnectionToDisk(connection, connectionPath());
    }

    public static void writeConnectionToDisk(ConfigStoreConnection connection, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            connection.store(out, null);
        }
    }

    public static ConfigStore getConfigStore() {
        return new ConfigStore(new File(PathFinder.getConfigDir(), "store"));
    }
}
