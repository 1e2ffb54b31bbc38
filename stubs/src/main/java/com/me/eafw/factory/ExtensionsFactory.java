/*
 * Stand-in for the host's ExtensionsFactory: a host module (sensors, workflows) that extensions
 * are installed into. HostExtensionsFactory is the stand-in's implementation.
 */
package com.me.eafw.factory;

import org.json.JSONObject;

public interface ExtensionsFactory {

    /** Installs (addAsNew: as a new copy) the extension; answers {"extensionId": "<installed id>"}. */
    JSONObject insertExtensionsIntoCustomerSpace(JSONObject extension, String extensionId, Long version, Boolean addAsNew, String displayVersion);

    /** The id of the latest installed copy of the extension (of that customer when given), or null. */
    Long getExtensionInstalledID(String extensionId, Long customerId);

    /** The version of the current customer's latest installed copy, or null. */
    Long getExtensionVersion(String extensionId);

    /** Whether that copy was changed in the module after its install. */
    Boolean checkExtensionEdited(String extensionId);
}
