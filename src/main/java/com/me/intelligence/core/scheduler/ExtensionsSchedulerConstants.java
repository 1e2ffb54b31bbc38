/*
 * Holds the JSON tag names and platform identifiers for extension template metadata.
 * ExtensionsScheduler reads the IMAGE_PATH object, with its filePath and checksum fields, from the
 * downloaded JSON.
 */
package com.me.intelligence.core.scheduler;

public class ExtensionsSchedulerConstants {

	/* Package : IMAGE PATH JSON TAGS */
    public static final String IMAGE_PATH = "IMAGE_PATH";
    /**
     * Used both as the path under the download directory and as the suffix after the base URL, so
     * it must be a relative path.
     */
    public static final String FILE_PATH = "filePath";
    /**
     * Compared as a SHA-256 value against the downloaded archive, and the image step throws if it
     * does not match.
     */
    public static final String CHECKSUM = "checksum";

    /* Package : EXTENSION JSON TAGS */
    public static final String EXTENSION = "EXTENSION";
    public static final String EXTENSION_VERSIONS = "versions";
    public static final String VERSION = "version";
    public static final String SCHEMA_VERSION = "schemaVersion";
    public static final String EXTENSION_LIST = "extensionList";
    public static final String IDENTIFIER = "identifier";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String STABLE_VERSION = "stableVersion";
    public static final String USE_CASE = "useCase";
    public static final String PLATFORMS = "platforms";
    public static final String RELEASE_NOTE = "releaseNote";
    public static final String DISPLAY_VERSION = "displayVersion";
    public static final String CHECKSUM_TYPE = "checksumtype";
    public static final String COMPATIBLE_VERSION = "compatibleVersion";
    public static final String RELEASE_TIME = "releaseTime";
    public static final String PROBLEM_STATEMENT = "problemStatement";
    public static final String SOLUTION = "solution";
    public static final String KEY_FEATURE = "keyFeature";
    public static final String SCREEN_SHOT_PATH = "screenShotPath";
    public static final String SCREEN_SHOT_NAME = "screenShotName";
    /**
     * The constant's name differs from its tag: the JSON key is templateId.
     */
    public static final String EXTENSION_ID = "templateId";
    
    /* Package : EXTENSION DEPENDENCY JSON TAGS */
    public static final String DEPENDENCY_TEMPLETES = "dependencyTemplates";

    /* Package : PLATFORM TAGS NAMES */
    public static final String WINDOWS = "windows";
    public static final String MAC = "mac";
    public static final String LINUX = "linux";
}
