/*
 * A single-constant enum used as the provider key for looking up this module's controllers.
 */
package com.me.intelligence.core.jersey;

import com.me.ems.framework.common.core.JerseyControllerLoader;

public enum EndpointIntelligenceProvider implements JerseyControllerLoader.Provider
{
    EIAPI;
    private EndpointIntelligenceProvider()
    {
    }

}
