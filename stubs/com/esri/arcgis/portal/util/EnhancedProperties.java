// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.util;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

// A properties file that keeps its comments and layout when saved
public class EnhancedProperties extends PropertiesConfiguration {
    public EnhancedProperties(String path) throws ConfigurationException {
        super(path);
    }
}
