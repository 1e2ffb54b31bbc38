package com.me.intelligence.core.factory;

import com.me.intelligence.core.utils.EICommonPropertiesUtil;

import java.util.Arrays;

public interface TroubleshootingUtilAPI {
    
    public static final String TROUBLESHOOT_EXCLUDED_INSIGHT = "analytics.troubleshooting.excluded.insights";
    
    public abstract boolean isTroubleshootEnabled();
    
    /**
     * The excluded insights property is a comma separated list.
     *
     * @return false if the insight is listed as excluded, true otherwise
     */
    default public boolean isTroubleshootApplicableForInsight(String insight){
        // A missing property is treated as empty, so nothing is excluded.
        String insightStr = EICommonPropertiesUtil.getProperty(TROUBLESHOOT_EXCLUDED_INSIGHT) != null ? EICommonPropertiesUtil.getProperty(TROUBLESHOOT_EXCLUDED_INSIGHT): "";
      
        
        // Entries are not trimmed and matching is exact and case-sensitive. In "a, b", "b" is not
        // excluded, but " b" is.
        String[] insights = insightStr.split(",");
        
        return !Arrays.asList(insights).contains(insight);
    }
}
