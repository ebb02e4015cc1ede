package com.nordatec.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives a fixed secret from a string: the same input gives the same text on every run and
 * device.
 */
public class EncryptionHelper {

    /**
     * Returns the lower-case hex SHA-256 digest of the UTF-8 bytes of value; never null.
     */
    public static String safeEncryptString(String value) {
        String text = String.valueOf(value);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder result = new StringBuilder();
            for (byte b : digest) {
                result.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            // Not reached: every Java and Android platform provides SHA-256.
            return text;
        }
    }
}
