package com.me.intelligence.onpremise.jersey;

import com.me.intelligence.core.jersey.EndpointIntelligenceJerseyController;
import com.me.intelligence.onpremise.api.v1.controller.IntelligenceLicenseController;

import java.util.HashSet;
import java.util.Set;

// <summary>
//  Collects the Jersey resource classes of the on-premise module together with the common controllers.
// </summary>
public class EndpointIntelligenceOPJerseyController {
    private EndpointIntelligenceOPJerseyController() {
        // Private constructor to prevent instantiation
    }

    /**
     * Returns the on-premise license controller along with the common controllers that
     * addCommonControllers adds to the same set.
     */
    public static Set<Class<?>> endpointIntelligenceJerseyController() {
        // A set, so a class added twice is registered only once.
        Set<Class<?>> hashSet = new HashSet<>();
        hashSet.add(IntelligenceLicenseController.class);
       return EndpointIntelligenceJerseyController.addCommonControllers(hashSet);
    }
}
