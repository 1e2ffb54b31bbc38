/*
 * Stand-in for the host's upload checks: whether a value is unsafe as (part of) a file name.
 */
package com.me.devicemanagement.framework.webclient.common;

public class FileUploadUtil {

    /** True for an empty value, a path step ("..") or separator, a control character, or one of : * ? " < > |. */
    public static boolean hasVulnerabilityInFileName(String fileName) {
        if (fileName == null || fileName.isEmpty() || fileName.contains("..")) {
            return true;
        }
        for (char c : fileName.toCharArray()) {
            if (c < 0x20 || c == 0x7f || "/\\:*?\"<>|".indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }
}
