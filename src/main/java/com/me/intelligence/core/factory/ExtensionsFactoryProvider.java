/*
 * Picks the extension factory for a module name. "WORKFLOW" must match exactly, "SENSOR" matches
 * in any case, and any other name gives null.
 */
package com.me.intelligence.core.factory;

import com.me.eafw.factory.ExtensionsFactory;

public class ExtensionsFactoryProvider {
	public static ExtensionsFactory getObjectByModule(String moduleName){
		if(moduleName.equals("WORKFLOW")){
			 return IntelligenceFactoryProvider.getExtensionWorkFlowFactory();
		}else if(moduleName.equalsIgnoreCase("SENSOR")){
			return IntelligenceFactoryProvider.getExtensionSensorFactory();
		}
		return null;
	}
	
}
