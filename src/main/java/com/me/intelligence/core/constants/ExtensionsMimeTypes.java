/*
 * Holds the media types for extension requests and responses, following the
 * "application/<Name>.v1+json" pattern with a capitalised name.
 */
package com.me.intelligence.core.constants;

public class ExtensionsMimeTypes {
  public static final String EXTENSION_GET = "application/GetExtension.v1+json";
  public static final String EXTENSION_DATA = "application/ExtensionData.v1+json";
  public static final String EXTENSION_INSTALL = "application/ExtensionInstall.v1+json";
  public static final String EXTENSION_DETAIL = "application/ExtensionDetail.v1+json";
}
