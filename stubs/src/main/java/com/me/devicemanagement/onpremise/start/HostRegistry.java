/*
 * Stand-in for the host's add-on loader: reads the plug-in's registration file
 * (META-INF/ei-host-registration.properties on the classpath) and creates the classes it names,
 * one instance per key. The host finds the plug-in's classes by name only.
 */
package com.me.devicemanagement.onpremise.start;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class HostRegistry {
    public static final String FILE = "META-INF/ei-host-registration.properties";
    private static final Properties PROPS = load();
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    private HostRegistry() {
    }

    private static Properties load() {
        Properties p = new Properties();
        try (InputStream in = HostRegistry.class.getClassLoader().getResourceAsStream(FILE)) {
            if (in != null) {
                p.load(in);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + FILE, e);
        }
        return p;
    }

    /** The value registered under key, or null. */
    public static String get(String key) {
        return PROPS.getProperty(key);
    }

    /** Every entry whose key starts with prefix, keyed by the rest of the key, in key order. */
    public static Map<String, String> entries(String prefix) {
        Map<String, String> out = new LinkedHashMap<>();
        PROPS.stringPropertyNames().stream().sorted().filter(k -> k.startsWith(prefix))
                .forEach(k -> out.put(k.substring(prefix.length()), PROPS.getProperty(k)));
        return out;
    }

    /** The one instance of the class registered under key; null when nothing is registered. */
    public static Object instance(String key) {
        String className = get(key);
        if (className == null) {
            return null;
        }
        return INSTANCES.computeIfAbsent(key, k -> newInstance(className.trim()));
    }

    /** A fresh instance of the named class (no-argument constructor, or a static getInstance()). */
    public static Object newInstance(String className) {
        try {
            Class<?> c = Class.forName(className);
            try {
                return c.getDeclaredConstructor().newInstance();
            } catch (NoSuchMethodException | IllegalAccessException e) {
                return c.getMethod("getInstance").invoke(null);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
