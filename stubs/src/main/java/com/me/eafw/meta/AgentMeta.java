/*
 * Stand-in for the host's AgentMeta: one agent meta file, by key, with its parent's key and its
 * path relative to the client data directory.
 */
package com.me.eafw.meta;

public class AgentMeta {
    final String key;
    String parentKey;
    final String path;

    AgentMeta(String key, String parentKey, String path) {
        this.key = key;
        this.parentKey = parentKey;
        this.path = path;
    }
}
