/*
 * Stand-in for the host's zip-extraction rule: a name, an action (reject the whole archive on
 * any breach), the largest total size in bytes (-1: no limit), the deepest folder level of an
 * entry and the most entries. The last four constructor arguments (null where the code calls
 * it) are not used here.
 */
package com.zoho.security.validator.zip;

import java.util.List;

public class ZipSanitizerRule {
    private final String name;
    private final String action;
    private final long maxSize;
    private final int maxLevel;
    private final int maxEntries;

    /** The default rule: no size limit, 10 folder levels, 10000 entries. */
    public ZipSanitizerRule() {
        this("default", "REJECT", -1L, 10, 10000, null, null, null, null);
    }

    public ZipSanitizerRule(String name, String action, long maxSize, int maxLevel, int maxEntries,
            List<String> allowedExtensions, List<String> blockedExtensions, List<String> allowedFiles, List<String> blockedFiles) {
        this.name = name;
        this.action = action;
        this.maxSize = maxSize;
        this.maxLevel = maxLevel;
        this.maxEntries = maxEntries;
    }

    public String getName() {
        return name;
    }

    public String getAction() {
        return action;
    }

    public int getMax_level() {
        return maxLevel;
    }

    long getMaxSize() {
        return maxSize;
    }

    int getMaxEntries() {
        return maxEntries;
    }
}
