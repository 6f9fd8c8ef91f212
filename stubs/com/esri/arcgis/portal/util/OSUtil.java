// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.util;

public class OSUtil {
    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }
}
