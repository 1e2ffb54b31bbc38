/*
 * Stand-in for the host's cache API (ApiFactoryProvider.getCacheAccessAPI()): named in-memory
 * maps of key to value. The cache-type argument is accepted and not used.
 */
package com.me.devicemanagement.framework.server.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheAccessAPI {

    private final Map<String, Map<String, Object>> maps = new ConcurrentHashMap<>();

    public Object getFromHashMap(String mapName, String key, int cacheType) {
        Map<String, Object> map = maps.get(mapName);
        return map == null ? null : map.get(key);
    }

    /** Stores the value; a null value removes the key. */
    public void putIntoHashMap(String mapName, String key, Object value, int cacheType) {
        if (value == null) {
            removeMapKeyFromHashMap(mapName, key, cacheType);
        } else {
            maps.computeIfAbsent(mapName, n -> new ConcurrentHashMap<>()).put(key, value);
        }
    }

    public void removeMapKeyFromHashMap(String mapName, String key, int cacheType) {
        Map<String, Object> map = maps.get(mapName);
        if (map != null) {
            map.remove(key);
        }
    }
}
