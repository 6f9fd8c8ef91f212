// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

public class IPUtil {
    public static String getFQLocalHost() throws UnknownHostException {
        return InetAddress.getLocalHost().getCanonicalHostName();
    }

    public static String getFQHostName(String host) {
        try {
            return InetAddress.getByName(host).getCanonicalHostName();
        } catch (UnknownHostException e) {
            return host;
        }
    }

    public static String getIPFromHost(String host) throws UnknownHostException {
        return InetAddress.getByName(host).getHostAddress();
    }

    public static boolean isHostIdentical(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        try {
            return a.equalsIgnoreCase(b) || InetAddress.getByName(a).equals(InetAddress.getByName(b));
        } catch (UnknownHostException e) {
            return false;
        }
    }

    public static boolean isPortAvailable(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
