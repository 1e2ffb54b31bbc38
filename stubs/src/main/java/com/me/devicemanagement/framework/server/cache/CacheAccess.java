/*
 * Stand-in for the host's CacheAccess: an in-memory organisation (customer) cache with per-key
 * time-to-live. The Integer and String views share one store, so a key holds whichever value
 * was set last.
 */
package com.me.devicemanagement.framework.server.cache;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheAccess {

    private static final Map<String, Object[]> STORE = new ConcurrentHashMap<>();
    private static final TypedCache INTEGER = new TypedCache();
    private static final TypedCache STRING = new TypedCache();

    private CacheAccess() {
    }

    public static TypedCache getIntegerImpl() {
        return INTEGER;
    }

    public static TypedCache getStringImpl() {
        return STRING;
    }

    /** One typed view; OrgCache holds the keys of the current customer. */
    public static final class TypedCache {
        public final OrgScope OrgCache = new OrgScope();
    }

    public static final class OrgScope {
        public CacheKey key(String key) {
            return new CacheKey(CustomerInfoUtil.getInstance().getCustomerId() + ":" + key);
        }
    }

    public static final class CacheKey {
        private final String key;

        CacheKey(String key) {
            this.key = key;
        }

        /** The value, or null when unset or expired. */
        public Object get() {
            Object[] entry = STORE.get(key);
            if (entry == null) {
                return null;
            }
            if ((Long) entry[1] < System.currentTimeMillis()) {
                STORE.remove(key, entry);
                return null;
            }
            return entry[0];
        }

        /** Keeps the value until it is set again. */
        public void set(Object value) {
            put(value, Long.MAX_VALUE);
        }

        /** Keeps the value for ttlSeconds. */
        public void set(Object value, int ttlSeconds) {
            put(value, System.currentTimeMillis() + ttlSeconds * 1000L);
        }

        private void put(Object value, long expiresAt) {
            if (value == null) {
                STORE.remove(key);
            } else {
                STORE.put(key, new Object[]{value, expiresAt});
            }
        }
    }
}
