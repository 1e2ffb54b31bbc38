package com.me.intelligence.onpremise.util;

import com.me.intelligence.core.factory.IntelligenceFactoryProvider;
import com.me.intelligence.core.factory.TroubleshootingUtilAPI;

/**
 * Troubleshoot Agent Util class for on-premise execution.
 */
public class TroubleshootUtilOPImpl implements TroubleshootingUtilAPI {

    /**
     * Checks if troubleshoot is enabled [2 levels of check].
     * @return - (boolean)
     */
    @Override
    public boolean isTroubleshootEnabled() {
        String value = IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("troubleshoot_enables");
        // Unset means disabled; any other value except "false" in any case, even an empty one,
        // means enabled.
        if (value != null && !value.equalsIgnoreCase("false") ) {
            return true;
        }
        return false;
    }
}
