// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.discovery.admin.security.util;

import java.util.ArrayList;
import java.util.List;

public class Util {
    // jdbc:postgresql://h1:p1,h2:p2/db as one URL a server
    public static List<String> splitJDBCUrlsIntoServers(String url) {
        List<String> urls = new ArrayList<>();
        int start = url.indexOf("//");
        if (start < 0) {
            urls.add(url);
            return urls;
        }
        start += 2;
        int end = url.indexOf('/', start);
        if (end < 0) {
            end = url.length();
        }
        for (String server : url.substring(start, end).split(",")) {
            urls.add(url.substring(0, start) + server + url.substring(end));
        }
        return urls;
    }
}
