/*
 * Stand-in for the host's ChecksumProvider: computes a file's digest (java.security) and compares
 * it with the expected hex value, ignoring case. An unreadable file does not match.
 */
package com.me.devicemanagement.framework.server.util;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChecksumProvider {

    private static final Logger LOGGER = Logger.getLogger(ChecksumProvider.class.getName());
    private static final ChecksumProvider INSTANCE = new ChecksumProvider();

    public static ChecksumProvider getInstance() {
        return INSTANCE;
    }

    /** type: SHA256 / SHA-256, SHA1 / SHA-1, SHA512 / SHA-512 or MD5 (null: SHA-256). */
    public boolean ValidateFileCheckSum(String filePath, String expectedHex, String type) {
        String algorithm = type == null ? "SHA-256" : type.trim().toUpperCase().replaceAll("^SHA-?(\\d+)$", "SHA-$1");
        return matches(filePath, expectedHex, algorithm);
    }

    /** The third argument is accepted as the host passes it; SHA-256 is always compared. */
    public boolean ValidateSHA256CheckSum(String filePath, String expectedHex, Boolean isFile) {
        return matches(filePath, expectedHex, "SHA-256");
    }

    private static boolean matches(String filePath, String expectedHex, String algorithm) {
        if (filePath == null || expectedHex == null) {
            return false;
        }
        try (InputStream in = Files.newInputStream(Paths.get(filePath))) {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                digest.update(buf, 0, n);
            }
            return HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(expectedHex.trim());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Checksum of " + filePath + " not computed", e);
            return false;
        }
    }
}
