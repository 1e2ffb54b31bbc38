/*
 * Stand-in for the host's extension-framework provider: the plug-in's agent meta API, registered
 * in its registration file as factory.AGENT_META_DATA_API.
 */
package com.me.eafw.factory;

import com.me.devicemanagement.onpremise.start.HostRegistry;
import com.me.eafw.meta.AgentMetaDataAPI;

public class FrameworkProvider {

    public static AgentMetaDataAPI getAgentMetaDataAPI() {
        return (AgentMetaDataAPI) HostRegistry.instance("factory.AGENT_META_DATA_API");
    }
}
