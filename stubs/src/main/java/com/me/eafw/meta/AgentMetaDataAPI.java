/*
 * Stand-in for the host's AgentMetaDataAPI: a module's agent meta (FrameworkProvider hands out the
 * plug-in's implementation).
 */
package com.me.eafw.meta;

public interface AgentMetaDataAPI {

    AgentMeta getRootMeta();
}
