/*
 * Holds the path segments for the extension endpoints: install, updates, get and details.
 */
package com.me.intelligence.core.constants;

public class ExtensionsAPIPath {

	public static final String EI_EXTENSION = "/extension";
	public static final String INSTALL_EXTENSION = "/install";
	public static final String UPDATES = "/updates";
	public static final String GET_EXTENSION = "/getExtension";
	public static final String GET_EXTENSION_DETAILS = "/getExtensionDetails";
}
