/*
 * Stand-in for the host's lite-filter model: one selectable value (key and label), written as JSON.
 */
package com.me.ems.framework.common.api.v1.model;

public class LiteFilterValue<K, V> {
    private K key;
    private V displayName;

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getDisplayName() {
        return displayName;
    }

    public void setDisplayName(V displayName) {
        this.displayName = displayName;
    }
}
