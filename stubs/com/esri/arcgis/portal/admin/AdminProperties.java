// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.admin;

import com.esri.arcgis.portal.util.PathFinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class AdminProperties {
    public static String get(String key) {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(PathFinder.getConfigDir() + "/admin.properties")) {
            properties.load(in);
        } catch (IOException e) {
            return null;
        }
        return properties.getProperty(key);
    }
}
