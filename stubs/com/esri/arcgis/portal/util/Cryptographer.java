// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// Every machine of a site shares this built-in key
public class Cryptographer {
    private static final SecretKeySpec KEY = new SecretKeySpec(
            "standin-site-key".getBytes(StandardCharsets.UTF_8), "AES");

    private String run(int mode, byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(mode, KEY);
        byte[] output = cipher.doFinal(input);
        return mode == Cipher.ENCRYPT_MODE ? Base64.getEncoder().encodeToString(output)
                : new String(output, StandardCharsets.UTF_8);
    }

    public String encrypt(String text) throws GeneralSecurityException {
        return run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8));
    }

    public String decrypt(String text) throws GeneralSecurityException {
        return run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text));
    }
}
