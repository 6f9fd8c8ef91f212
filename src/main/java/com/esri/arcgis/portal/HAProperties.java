/*
 * Reads and writes single keys in a properties file whose path is held in one static field shared
 * by every caller, so setHaconfig must run before getProperty or setProperty. The constants name
 * keys and file or directory names used with that file. Each call reloads the whole file from
 * disk, so nothing is cached and a change made by setProperty or another process shows on the next
 * call. Load failures and missing keys become PortalException, with messages built from the
 * haPropertyStrings table.
 */
package com.esri.arcgis.portal;

import com.esri.arcgis.portal.admin.core.PortalException;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class HAProperties {
    public static final String HACONFIG_FILENAME = "haconfig.properties";
    public static final String PORTLHA_DIRNAME = "portal-ha";
    public static final String NODES_PROPERTIES_FILE = "nodes.properties";
    public static final String CONTENT_DIRECTORY = "content.dir";
    public static final String WEBADAPTOR_URL = "loadBalancer.url";
    public static final String WEBADAPTOR_MACHINE_NAME = "loadBalancer.machine.name";
    public static final String WEBADAPTOR_MACHINE_IP = "loadBalancer.machine.ip";
    public static final String TOKEN_CONFIG = "tokenConfig";
    public static final String WEBADAPTORS_CONFIG = "webAdaptorsConfig";
    public static final String INDEXSERVER_RMI_PASSWORD = "indexserver.rmi.password";
    public static final String INDEXSERVER_RMI_PASSWORD_ENCRYPTED = "indexserver.rmi.password.encrypted";
    public static final String STANDBY_NODES = "standby.nodes";
    public static final String MASTER_NODE = "master.node";
    public static final String REPLICATION_USER = "replication.user";
    public static final String REPLICATION_PASSWORD = "replication.password";
    public static final String REPLICATION_PASSWORD_ENCRYPTED = "replication.password.encrypted";
    public static final String DB_ADMIN_USER = "db.admin.user";
    public static final String DB_ADMIN_PASSWORD = "db.admin.password";
    public static final String PRIVATE_PORTAL_URL = "privatePortalURL";

    /**
     * A null path makes FileInputStream throw, and callers then get a PortalException rather than
     * a NullPointerException.
     */
    private static String haconfigLocation;

    public static String getHaconfig() {
        return HAProperties.haconfigLocation;
    }

    public static void setHaconfig(String haconfigLocation) {
        HAProperties.haconfigLocation = haconfigLocation;
    }

    /**
     * The key check comes after a fresh load, so a key written as "name=" returns an empty string,
     * while an absent key throws.
     */
    public static String getProperty(String key) throws Exception {
        Properties config = new Properties();
        try (FileInputStream in = new FileInputStream(haconfigLocation)) {
            config.load(in);
        } catch (Exception e) {
            // The path is placed between two fixed message parts, and the load exception is kept
            // as the cause.
            throw new PortalException(haPropertyStrings[1] + haconfigLocation + haPropertyStrings[2], e);
        }

        if (!config.containsKey(key)) {
            throw new PortalException(haPropertyStrings[0] + key + haPropertyStrings[3]);
        }

        return config.getProperty(key);
    }

    /**
     * PortalException must be unchecked, since this method declares no checked exception. A read
     * failure is reported before any write is tried, and the write then goes through
     * PropertiesConfiguration, which saves the file back to the same path.
     */
    public static void setProperty(String key, String value) throws RuntimeException {
        Properties config = new Properties();
        try (FileInputStream in = new FileInputStream(haconfigLocation)) {
            config.load(in);
        } catch (Exception e) {
            throw new PortalException(haPropertyStrings[1] + haconfigLocation + haPropertyStrings[2], e);
        }
        try {
            PropertiesConfiguration propConfig = new PropertiesConfiguration(HAProperties.haconfigLocation);
            propConfig.setProperty(key, value);
            propConfig.save();
        } catch (ConfigurationException e) {
            // Only the localized message is kept; the ConfigurationException is not attached as a
            // cause.
            throw new PortalException(e.getLocalizedMessage());
        }
    }

    /**
     * Entries 1 and 2 wrap the file path on a load failure, and entries 0 and 3 wrap the key when
     * it is missing.
     */
    private static final String[] haPropertyStrings = {
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // XOR-decodes an obfuscated string literal with a rotating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with index modulo 5, so position 7 gives 7 % 5 = 2 and key 5. XOR
            // with the same key restores the input, so running this twice returns the original
            // text.
            switch (i % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled instance for equal text.
        return new String(chars).intern();
    }
}
