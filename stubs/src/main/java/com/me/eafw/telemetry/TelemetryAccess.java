/*
 * Stand-in for the host's TelemetryAccess. getServerTelemetryData is the host's call: each id goes
 * to the ServerTelemetryAccess registered for it ("telemetry.<id>=<class>" in the plug-in's
 * registration file), each class once with its ids. getMetaAPI().initOrUpgrade publishes no agent
 * telemetry definition here and hands the root meta back.
 */
package com.me.eafw.telemetry;

import com.me.devicemanagement.onpremise.start.HostRegistry;
import com.me.eafw.meta.AgentMeta;
import com.me.eafw.telemetry.data.access.ServerTelemetryAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TelemetryAccess {
    private static final MetaAPI META_API = new MetaAPI();

    public static MetaAPI getMetaAPI() {
        return META_API;
    }

    /** The values of the ids for the resource, keyed by id (ids nothing is registered for are left out). */
    public static HashMap<Object, Object> getServerTelemetryData(Long resourceId, List<Integer> telemetryIds) {
        Map<String, List<Integer>> idsByClass = new LinkedHashMap<>();
        for (Integer id : telemetryIds) {
            String className = HostRegistry.get("telemetry." + id);
            if (className != null) {
                idsByClass.computeIfAbsent(className.trim(), k -> new ArrayList<>()).add(id);
            }
        }
        HashMap<Object, Object> values = new HashMap<>();
        idsByClass.forEach((className, ids) ->
                ((ServerTelemetryAccess) HostRegistry.newInstance(className)).getServerTelemetryData(resourceId, ids, values));
        return values;
    }

    public static class MetaAPI {

        public AgentMeta initOrUpgrade(AgentMeta rootMeta, boolean isReGenerate) {
            return rootMeta;
        }
    }
}
