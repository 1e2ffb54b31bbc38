/*
 * Stand-in for the host's ServerTelemetryAccess: a module's provider of server telemetry values;
 * TelemetryAccess asks it for the ids registered to it ("telemetry.<id>" in the registration file).
 */
package com.me.eafw.telemetry.data.access;

import java.util.HashMap;
import java.util.List;

public interface ServerTelemetryAccess {

    void getServerTelemetryData(Long resourceId, List<Integer> telemetryIds, HashMap responseMap);
}
