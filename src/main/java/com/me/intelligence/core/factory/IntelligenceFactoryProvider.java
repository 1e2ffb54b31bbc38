/*
 * Hands out lazily created, cached implementations of the intelligence APIs, each resolved by a
 * configuration key through getImplClassInstance, inherited from ApiFactoryProvider. Every getter
 * follows the same pattern. On the first call it looks up the key, casts the result to the
 * expected interface and stores it in a static field. Later calls return the stored object.
 */
package com.me.intelligence.core.factory;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.eafw.factory.ExtensionsFactory;
import com.me.eafw.factory.sensors.SensorsAPI;
import com.me.intelligence.core.addon.EndpointIntelligenceAddonInterface;

public class IntelligenceFactoryProvider extends ApiFactoryProvider {
    /**
     * Each static field caches one implementation. Null means the implementation is not yet
     * resolved or the lookup returned null, and in either case the next call looks it up again.
     */
    private static EndpointIntelligenceCoreAPI endpointIntelligenceCoreAPI = null;
    private static TroubleshootingUtilAPI troubleshootingUtilAPI = null;
    private static EndpointIntelligenceAddonInterface endpointIntelligenceAddonInterface = null;
    private static SensorsAPI sensorsAPI = null;
    private static TabProviderAPI tabProviderAPI = null;
    private static ExtensionsFactory sensorExtensionProvider=null;
    private static ExtensionsFactory workflowExtensionProvider=null;
    
    public static EndpointIntelligenceCoreAPI getEndpointIntelligenceCoreAPI() {
    	if (endpointIntelligenceCoreAPI == null) {
    		endpointIntelligenceCoreAPI = (EndpointIntelligenceCoreAPI)getImplClassInstance("INTELLIGENCE_DATA_API_CLASS");
    	}
		return endpointIntelligenceCoreAPI;
	}
    
    public static EndpointIntelligenceAddonInterface getEndpointIntelligenceAddonInterface() {
    	if (endpointIntelligenceAddonInterface == null) {
    		endpointIntelligenceAddonInterface = (EndpointIntelligenceAddonInterface)getImplClassInstance("ENDPOINT_INTELLIGENCE_ADDON_API_CLASS");
    	}
		return endpointIntelligenceAddonInterface;
	}
    
    public static TroubleshootingUtilAPI getTroubleshootingUtilAPI() {
        if (troubleshootingUtilAPI == null) {
            troubleshootingUtilAPI = (TroubleshootingUtilAPI)getImplClassInstance("INTELLIGENCE_TROUBLESHOOTING_API_CLASS");
        }
        return troubleshootingUtilAPI;
    }
    
    public static SensorsAPI getSensorsAPI() {
        if (sensorsAPI == null) {
            // SensorsAPI is resolved from the REMOTE_ACTION_MAPPING_API_CLASS key, not from a
            // sensor-named key.
            sensorsAPI = (SensorsAPI)getImplClassInstance("REMOTE_ACTION_MAPPING_API_CLASS");
        }
        return sensorsAPI;
    }
    
    public static TabProviderAPI getTabProviderAPI() {
        if (tabProviderAPI == null) {
            tabProviderAPI = (TabProviderAPI)getImplClassInstance("TAB_PROVIDER_IMPL");
        }
        return tabProviderAPI;
    }

	/**
	 * ExtensionsFactoryProvider also reaches this for the WORKFLOW module. The cast throws
	 * ClassCastException if the configured class is not an ExtensionsFactory.
	 */
	public static ExtensionsFactory getExtensionWorkFlowFactory() {
		if (workflowExtensionProvider == null) {
			workflowExtensionProvider = (ExtensionsFactory)getImplClassInstance("WORKFLOW_EXTENSION_API_CLASS");
    	}
		return workflowExtensionProvider;
	}
	public static ExtensionsFactory getExtensionSensorFactory() {
		if (sensorExtensionProvider == null) {
			sensorExtensionProvider = (ExtensionsFactory)getImplClassInstance("SENSOR_EXTENSION_API_CLASS");
    	}
		return sensorExtensionProvider;
	}
}
