// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.discovery.logging;

public interface LogCode {
    String message();
}
