/*
 * Checks whether a URL answers within a time limit and builds Apache HttpClient instances whose
 * SSL setup depends on the static trustAllHosts flag. In isURLAlive, a URL whose protocol matches
 * the first httpUtilStrings entry goes through URLConnection, and any other URL goes through a
 * client from getNewHttpClient, whose connection manager is shut down afterwards. trustAllHosts is
 * shared by every caller and is read when a client is built; when it is set, certificate and
 * host-name checks accept any server.
 */
package com.esri.arcgis.portal;

import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;

public class HttpUtil {
    /**
     * The value is in milliseconds. The client path uses it for both the connect and the read
     * timeout, but the URLConnection path sets only the connect timeout.
     */
    public static final int CONNECTION_TIMEOUT = 5000; //5 seconds
    /**
     * A change affects only clients built afterwards, because getNewHttpClient reads the flag once
     * per call.
     */
    public static boolean trustAllHosts = false;

    /**
     * Only an exception makes the result false, so a 404 or 500 response still counts as alive,
     * since HttpClient returns those without throwing.
     */
    public static boolean isURLAlive(String urlStr) {
        if (urlStr == null) return false;

        boolean urlIsGood = false;
        HttpGet httpget = null;
        DefaultHttpClient httpClient = null;
        try {
            URL url = new URL(urlStr);
            // The protocol is lowercased before the comparison, matching the equalsIgnoreCase
            // check in getNewHttpClient.
            if (url.getProtocol().toLowerCase().equals(httpUtilStrings[0])) {
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(CONNECTION_TIMEOUT);
                // connect opens the link without reading a response, so no read timeout is needed
                // on this path.
                connection.connect();
            } else {
                httpget = new HttpGet(urlStr);
                httpClient = getNewHttpClient(urlStr);
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), CONNECTION_TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpClient.getParams(), CONNECTION_TIMEOUT);
                // The response is never read; the shutdown in finally releases its connection.
                httpClient.execute(httpget);
            }

            urlIsGood = true;
        } catch (Exception e) {
            if (httpget != null) {
                // Aborting frees the connection held by the failed request before the manager
                // shuts down.
                httpget.abort();
            }
        } finally {
            if (httpClient != null) {
                // This runs on success and failure, so every client's private pool is closed; on
                // the URLConnection path httpClient stays null.
                httpClient.getConnectionManager().shutdown();
            }
        }

        return urlIsGood;
    }

    public static String getHost(String url) {
        if (url == null) return null;

        try {
            URL u = new URL(url);
            return u.getHost();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The returned client is registered for one scheme on one port only, so it is built for a
     * single target URL. The caller owns it and must shut down its connection manager.
     */
    public static DefaultHttpClient getNewHttpClient(String urlStr) throws Exception {
        URL url = new URL(urlStr);
        if (url.getProtocol().equalsIgnoreCase(httpUtilStrings[0])) {
            return new DefaultHttpClient();
        }

        SSLContext sslContext = SSLContext.getInstance(httpUtilStrings[1]);

        // null keeps the JDK's own certificate checks
        sslContext.init(null, !trustAllHosts ? null : new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        }}, new SecureRandom());

        // With trustAllHosts set, the certificate's host name is not compared with the URL's host;
        // otherwise browser-compatible matching is used.
        SSLSocketFactory sslSocketFactory = new SSLSocketFactory(sslContext, trustAllHosts
                ? SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER : SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        int sslPort = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();

        Scheme sch = new Scheme(httpUtilStrings[2], sslPort, sslSocketFactory);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(sch);
        // The thread-safe manager lets the returned client serve requests from several threads at
        // once.
        ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(registry);
        return new DefaultHttpClient(mgr);
    }

    /**
     * Names used for the protocol comparison, the SSLContext lookup and the registered scheme.
     */
    private static final String[] httpUtilStrings = {
            decode(""),
            decode(""),
            decode("")
    };

    // XOR-decodes an obfuscated string literal with a rotating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The same rotating XOR as in HAProperties with other values: index 6 gives 6 % 5 = 1
            // and key 25.
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
