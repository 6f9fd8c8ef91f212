// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.util;

import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.KeyGenerator;

public class KeyGen {
    public static String generateRandomAESKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        return HexFormat.of().formatHex(generator.generateKey().getEncoded());
    }
}
