// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.util;

import java.io.File;

// Every folder is a fixed subfolder of the install folder, the system property portal.home
public class PathFinder {
    public static String getPortalHomeDir() {
        return System.getProperty("portal.home", System.getProperty("user.dir"));
    }

    private static String under(String path) {
        return getPortalHomeDir() + File.separator + path.replace('/', File.separatorChar);
    }

    public static String getConfigDir() {
        return under("config");
    }

    public static String getWebServerHomeDir() {
        return under("webserver");
    }

    public static String getWebAppsDir() {
        return under("webserver/webapps");
    }

    public static String getDBHomeDir() {
        return under("database");
    }

    public static String getTemplateDir() {
        return under("templates");
    }

    public static String getRuntimeDir() {
        return under("runtime");
    }

    public static String getFrameworkDir() {
        return under("framework");
    }

    public static String getIndexServerPropertiesFilePath() {
        return under("config/indexserver.properties");
    }

    public static String getGwConfigPropertiesFilePath() {
        return under("config/gateway.properties");
    }

    public static String addScriptExtension(String name) {
        return name + (OSUtil.isWindows() ? ".bat" : ".sh");
    }
}
