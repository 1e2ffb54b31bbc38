/*
 * Stand-in for the host's Jersey controller registry: the start fills it with each plug-in's
 * controller set, keyed by provider name; the plug-in's Jersey Application reads it back.
 */
package com.me.ems.framework.common.core;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class JerseyControllerLoader {
    /** A key for one controller set; a plug-in implements it with an enum, whose name() is the key. */
    public interface Provider {
        String name();
    }

    private static final JerseyControllerLoader INSTANCE = new JerseyControllerLoader();
    private final Map<String, Set<Class<?>>> controllers = new ConcurrentHashMap<>();

    private JerseyControllerLoader() {
    }

    public static JerseyControllerLoader getInstance() {
        return INSTANCE;
    }

    public void addControllers(String providerName, Set<Class<?>> classes) {
        controllers.put(providerName, classes);
    }

    public Set<Class<?>> getAllControllersForProvider(Provider provider) {
        return controllers.getOrDefault(provider.name(), Set.of());
    }
}
