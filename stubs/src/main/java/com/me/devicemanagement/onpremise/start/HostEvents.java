/*
 * Stand-in for the host's computer and custom group events: what the host calls when computers
 * are added, managed, deleted or unmanaged, and custom groups added, modified or deleted. Each
 * calls the plug-in's registered listener (listener.som, listener.customgroup; static
 * getInstance()) by name on the calling thread; group events run as the group's customer.
 */
package com.me.devicemanagement.onpremise.start;

import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class HostEvents {

    private HostEvents() {
    }

    public static void computersAdded(List<Long> computerIds) {
        somEvent("computersAdded", computerIds);
    }

    public static void computersManaged(List<Long> computerIds) {
        somEvent("computersManaged", computerIds);
    }

    public static void computersDeleted(List<Long> computerIds) {
        somEvent("computersDeleted", computerIds);
    }

    public static void computersNotManaged(List<Long> computerIds) {
        somEvent("computersNotManaged", computerIds);
    }

    public static void customGroupAdded(Long customGroupId, Long customerId, Properties props) {
        groupEvent("customGroupAdded", customGroupId, customerId, props);
    }

    public static void customGroupModified(Long customGroupId, Long customerId, Properties props) {
        groupEvent("customGroupModified", customGroupId, customerId, props);
    }

    public static void customGroupDeleted(Long customGroupId, Long customerId, Properties props) {
        groupEvent("customGroupDeleted", customGroupId, customerId, props);
    }

    private static void somEvent(String method, List<Long> computerIds) {
        call("listener.som", method, new Class<?>[]{ArrayList.class}, new ArrayList<>(computerIds));
    }

    private static void groupEvent(String method, Long customGroupId, Long customerId, Properties props) {
        String previous = CustomerInfoThreadLocal.getCustomerId();
        CustomerInfoThreadLocal.setCustomerId(customerId == null ? previous : customerId.toString());
        try {
            call("listener.customgroup", method, new Class<?>[]{Long.class, Long.class, Properties.class}, customGroupId, customerId, props);
        } finally {
            CustomerInfoThreadLocal.setCustomerId(previous);
        }
    }

    private static void call(String key, String method, Class<?>[] types, Object... args) {
        String className = HostRegistry.get(key);
        if (className == null) {
            return;
        }
        try {
            Object listener = Class.forName(className.trim()).getMethod("getInstance").invoke(null);
            listener.getClass().getMethod(method, types).invoke(listener, args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(className + "." + method + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot call " + className + "." + method, e);
        }
    }
}
