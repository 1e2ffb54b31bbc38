/*
 * Supplies the JAX-RS application's classes by asking the shared controller loader for those
 * registered under this module's EIAPI provider.
 */
package com.me.intelligence.core.jersey;

import com.me.ems.framework.common.core.JerseyControllerLoader;

import java.util.Set;

import javax.ws.rs.core.Application;

public class EndpointIntelligenceApplicationLoader extends Application
{

	public Set<Class<?>> getClasses() {
		Set<Class<?>> classes = JerseyControllerLoader.getInstance().getAllControllersForProvider(EndpointIntelligenceProvider.EIAPI);
   		return classes;
	}
}
