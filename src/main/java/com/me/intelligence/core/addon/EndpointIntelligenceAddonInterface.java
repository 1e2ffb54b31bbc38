/*
 * Addon hooks: one required status change, plus module-status and license steps whose default
 * bodies do nothing.
 */
package com.me.intelligence.core.addon;

public interface EndpointIntelligenceAddonInterface {

    void modifyAddonStatus(String addonName, Long customerId, int status) throws Exception;

    default void setEndpointIntelligenceModuleStatus() throws Exception {}

    default void applyTemporaryLicense() throws Exception {}

    public default void eaTempLicenseValidation() throws Exception {}
}
